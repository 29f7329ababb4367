/*
 * Checks how CHIdentifierMatcher matches a filter against identifiers by camel humps in both match
 * styles, and how it ranks names that match.
 */
package com.jetbrains.fuzzix.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CHIdentifierMatcherTest {
    @Test
    fun `camel humps skip text only before upper-case filter chars and skip no hump`() {
        val humps = CHIdentifierMatcher("CFS")
        // In CsFooStub the lowercase s is skipped before the upper-case F. In CSharpFileStub, CFS
        // would have to skip the whole Sharp hump, so it fails.
        assertTrue(humps.match("CsFooStub"))
        assertFalse(humps.match("CSharpFileStub"))
        assertTrue(CHIdentifierMatcher("CSFS").match("CSharpFileStub"))
        assertFalse(humps.match("ClassFile"))
        // Lowercase filter chars skip no text, so cfs cannot jump to the F and S humps.
        assertFalse(CHIdentifierMatcher("cfs").match("CSharpFileStub"))
        assertTrue(CHIdentifierMatcher("CShF").match("CSharpFileStub"))
        assertFalse(CHIdentifierMatcher("FC").match("CSharpFileStub"))
        assertTrue(CHIdentifierMatcher("Stub").match("CSharpFileStub"))
        // The star skips any text, here Bar.
        assertTrue(CHIdentifierMatcher("F*Stub").match("FooBarStub"))
        assertTrue(CHIdentifierMatcher("foobar").match("FooBar"))
    }

    @Test
    fun `entire identifier style leaves only the tail of the last hump`() {
        val entire = CHIdentifierMatcher("FB", CHIdentifierMatcher.Style.EntireIdentifier)
        // Only the tail of the last matched hump may stay unmatched, so the trailing Baz hump
        // makes FooBarBaz fail.
        assertTrue(entire.match("FooBar"))
        assertFalse(entire.match("FooBarBaz"))
        val starred = CHIdentifierMatcher("F*B", CHIdentifierMatcher.Style.EntireIdentifier)
        assertEquals(listOf(CHIdentifierMatcher.IdentifierMatch(0, 0), CHIdentifierMatcher.IdentifierMatch(2, 6)), starred.matchingIndices("FooBarB"))
    }

    @Test
    fun `an exact name scores before a prefix, and a prefix before a match inside`() {
        val matcher = CHIdentifierMatcher("Foo")
        val names = listOf("BarFoo", "FooBar", "Foo", "FBarOo")
        // Sorting ascending by compare puts the exact name first, then the prefix, and the match
        // inside BarFoo last.
        assertEquals(listOf("Foo", "FooBar", "FBarOo", "BarFoo"), names.sortedWith { a, b -> matcher.compare(a, b) })
        assertEquals(-144, matcher.calculateScore("Foo"))
    }
}
