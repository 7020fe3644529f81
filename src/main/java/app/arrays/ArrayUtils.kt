/*
 * Adds equality-based linear search to generic arrays, where indexOf returns the first match or
 * -1, and a copying reversal to byte arrays.
 */
package app.arrays

fun <T> Array<T>.contains(o: T): Boolean {
    return indexOf(o) >= 0
}

fun <T> Array<T>.indexOf(o: T): Int {
    for (index in indices) {
        if (o == this[index]) {
            return index
        }
    }
    return -1
}

val ByteArray.lastIndex: Int
    get() = size - 1

fun ByteArray.reversedArray(): ByteArray {
    if (isEmpty()) {
        return this
    }
    val result = ByteArray(size)
    val last = this.lastIndex
    for (i in 0..last) {
        result[last - i] = this[i]
    }
    return result
}
