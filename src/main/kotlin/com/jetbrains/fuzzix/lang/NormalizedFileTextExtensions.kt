/*
 * Converts a syntax range's start and end from normalized-text offsets to original-text offsets.
 */
@file:JvmName("NormalizedFileTextKt")

package com.jetbrains.fuzzix.lang

import com.jetbrains.fuzzix.util.SyntaxRange
import com.jetbrains.fuzzix.util.end
import com.jetbrains.fuzzix.util.rangeBetween

fun NormalizedFileText.fixupRange(range: SyntaxRange): SyntaxRange {
    // No dropped '\r' characters means the offsets already match.
    if (isIdentity()) {
        return range
    }
    return rangeBetween(fixupOffset(range.start), fixupOffset(range.end))
}
