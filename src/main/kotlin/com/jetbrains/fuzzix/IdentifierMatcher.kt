/*
 * Tests whether an identifier matches, and orders two identifiers by an Int comparison.
 */
package com.jetbrains.fuzzix

interface IdentifierMatcher {
  fun match(text: String): Boolean

  fun compare(i1: String, i2: String): Int
}
