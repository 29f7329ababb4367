/*
 * Checks how NormalizedFileText turns CRLF and lone CR into LF and maps offsets between the
 * normalized text and the original.
 */
package com.jetbrains.fuzzix.lang

import com.jetbrains.fuzzix.util.rangeOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NormalizedFileTextTest {
    @Test
    fun `CRLF text maps tree offsets back to offsets in the original text`() {
        val text = NormalizedFileText("a\r\nbc\r\nd")
        assertEquals("a\nbc\nd", text.text)
        // Tree offset 5 is d, after two one-char line ends. In the original each of those line
        // ends takes two chars, so 5 + 2 = 7.
        assertEquals(listOf(0, 3, 4, 7), listOf(0, 2, 3, 5).map { text.fixupOffset(it) })
        assertEquals(listOf(0, 2, 3, 5), listOf(0, 3, 4, 7).map { text.textToTreeOffset(it) })
        assertEquals(listOf(0, 0, 1, 1, 2), listOf(0, 1, 2, 3, 5).map { text.offsetToLine(it) })
        assertEquals(5, text.lineStartOffset(2))
        assertEquals(rangeOf(3, 4), text.fixupRange(rangeOf(2, 3)))

        val loneCr = NormalizedFileText("a\rb")
        assertEquals("a\nb", loneCr.text)
        // A lone CR becomes one LF, so the length is unchanged and offsets need no mapping.
        assertTrue(loneCr.isIdentity())
        assertEquals(1, loneCr.offsetToLine(2))
    }
}
