/*
 * Wraps a compiled java.util.regex Pattern, built from a Pattern or a pattern string, and tests
 * whether an entire input matches it.
 */
package app.regex

import java.io.Serializable
import java.util.regex.Pattern

class RegexWrapper(private val nativePattern: Pattern) : Serializable {
    constructor(pattern: String) : this(Pattern.compile(pattern)) {}

    fun matches(input: CharSequence): Boolean {
        return nativePattern.matcher(input).matches()
    }

    override fun toString(): String {
        return nativePattern.toString()
    }

    companion object
}
