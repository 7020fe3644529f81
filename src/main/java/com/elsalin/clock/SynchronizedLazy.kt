/*
 * Builds a value from the argument of the first get that succeeds, under a lock, then returns that
 * value to later calls and drops the creator.
 */
package com.elsalin.clock

open class SynchronizedLazy<T, A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var value: T? = null
    operator fun get(arg: A): T {
        return value ?: synchronized(this) {
            if (value != null) {
                return value!!
            }
            val v = creator!!.invoke(arg)
            value = v
            creator = null
            v
        }
    }
}
