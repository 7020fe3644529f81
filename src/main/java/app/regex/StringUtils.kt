/*
 * Forwards region comparison to java.lang.String.regionMatches, choosing the case-insensitive
 * overload only when ignoreCase is true.
 */
package app.regex

fun String.regionMatches(thisOffset: Int, other: String, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean {
    return if (!ignoreCase) {
        (this as java.lang.String).regionMatches(thisOffset, other, otherOffset, length)
    } else {
        (this as java.lang.String).regionMatches(ignoreCase, thisOffset, other, otherOffset, length)
    }
}
