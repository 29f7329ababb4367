package com.jetbrains.fuzzix.util

/**
 * A single-piece text range in the syntax model.
 *
 * @property [start] starting point of the range
 * @property [length] length of the range
 */
data class SyntaxRange(val start: Int, val length: Int)
