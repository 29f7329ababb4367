/*
 * Turns navigation records and syntax nodes into ranges and text positions. A node's position
 * holds its offset, length, line and column in the normalized file text.
 */
package com.jetbrains.fuzzix.lang

import com.jetbrains.fuzzix.NavigationReference
import com.jetbrains.fuzzix.NavigationTarget
import com.jetbrains.fuzzix.TextPosition

import fleet.com.intellij.openapi.util.TextRange
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.length

val NavigationReference.range get() = TextRange(offset, length)
val NavigationTarget.range get() = TextRange(coords.offset, coords.length)

// Position of the node in the normalized text, with line and column of its start.
fun SyntaxNode.toPosition(text: NormalizedFileText): TextPosition {
    // Only the reported offset goes through `fixupOffset`. Line and column are computed from the
    // raw `startOffset`.
    val offset = text.fixupOffset(startOffset.toInt())
    val length = this.length.toInt()
    val line = text.offsetToLine(startOffset)
    // The column counts from the line start. For example, a node starting at 14 on a line that
    // starts at 10 gets column 4.
    val column = startOffset.toInt() - text.lineStartOffset(line)
    return TextPosition(offset, length, line, column)
}
