/*
 * Serializes a TextPosition as four ints in the order offset, length, line, col, and reading must
 * use that same order.
 */
@file:JvmName("TextPositionKt")

package com.jetbrains.fuzzix.util

import com.jetbrains.fuzzix.TextPosition
import java.io.DataInput
import java.io.DataOutput

fun DataInput.readTextPosition(): TextPosition =
    TextPosition(readInt(), readInt(), readInt(), readInt())

fun DataOutput.writeTextPosition(pos: TextPosition) {
    writeInt(pos.offset)
    writeInt(pos.length)
    writeInt(pos.line)
    writeInt(pos.col)
}
