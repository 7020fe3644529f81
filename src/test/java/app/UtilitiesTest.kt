/*
 * Unit tests for small helpers. They check that RegexWrapper matches only a whole input, that
 * regionMatches handles case and returns false past either string's bounds, that array search
 * treats null as a value, and that reversedArray hands back an empty array itself.
 */
package app

import app.arrays.contains
import app.arrays.indexOf
import app.arrays.reversedArray
import app.regex.RegexWrapper
import app.regex.regionMatches
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilitiesTest {
    @Test
    fun regexMatchesOnlyTheWholeInput() {
        val digits = RegexWrapper("[0-9]+")
        assertTrue(digits.matches("2026"))
        // A digit run inside longer text fails, so matches needs the whole input to match.
        assertFalse(digits.matches("year 2026"))
        assertEquals("[0-9]+", digits.toString())
    }

    @Test
    fun regionMatchesGivesFalseOutsideEitherString() {
        // Compares 4 chars from index 1 of each: "lock" against "lock".
        assertTrue("Clock".regionMatches(1, "block", 1, 4, false))
        assertTrue("CLOCK".regionMatches(0, "clock", 0, 5, true))
        assertFalse("CLOCK".regionMatches(0, "clock", 0, 5, false))
        // Offset 3 plus length 5 runs past the 5-char "Clock", which gives false rather than an
        // exception.
        assertFalse("Clock".regionMatches(3, "block", 0, 5, false))
        // A negative offset into the other string gives false even with ignoreCase.
        assertFalse("Clock".regionMatches(0, "bl", -1, 2, true))
    }

    @Test
    fun arraysFindByEqualityIncludingNull() {
        val names = arrayOf("a", null, "c")
        assertEquals(2, names.indexOf("c"))
        assertEquals(1, names.indexOf(null))
        assertEquals(-1, names.indexOf("z"))
        assertTrue(names.contains(null))
        assertFalse(arrayOf<String?>("a").contains(null))
    }

    @Test
    fun reversedArrayKeepsTheEmptyInstance() {
        assertArrayEquals(byteArrayOf(3, 2, 1), byteArrayOf(1, 2, 3).reversedArray())
        val empty = ByteArray(0)
        // assertSame: the empty input comes back as the same instance, not a new array.
        assertSame(empty, empty.reversedArray())
    }
}
