/*
 * Describes a text span together with its line and column.
 */
package com.jetbrains.fuzzix

data class TextPosition(val offset: Int, val length: Int, val line: Int, val col: Int) {

    fun contains(pos: Int): Boolean {
        // The end is exclusive: offset 5 with length 3 contains 5, 6 and 7, and a zero length
        // contains nothing.
        return offset <= pos && pos < offset + length
    }

    companion object {
        val START = TextPosition(0, 0, 0, 0)
    }
}
