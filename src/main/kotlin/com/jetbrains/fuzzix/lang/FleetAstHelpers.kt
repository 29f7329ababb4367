package com.jetbrains.fuzzix.lang

import com.jetbrains.fuzzix.util.SyntaxRange

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children

// Basic accessors

// The node's type is exposed untyped, so it is cast to `IElementType` here.
val SyntaxNode.elementType: IElementType
    get() = type as IElementType

val SyntaxNode.children: Sequence<SyntaxNode>
    get() = children()

// Text of the node, taken from the normalized file text by its offsets.
fun SyntaxNode.text(text: NormalizedFileText): String =
    text.text.substring(startOffset.toInt(), endOffset.toInt())

fun SyntaxNode.firstChildOf(type: IElementType): SyntaxNode? =
    children.firstOrNull { it.elementType == type }

fun SyntaxNode.firstChildOf(vararg types: IElementType): SyntaxNode? =
    children.firstOrNull { it.elementType in types }

fun SyntaxNode.childrenOf(type: IElementType): Sequence<SyntaxNode> =
    children.filter { it.elementType == type }

fun SyntaxNode.childrenOf(vararg types: IElementType): Sequence<SyntaxNode> =
    children.filter { it.elementType in types }

fun SyntaxNode.lastChildOf(type: IElementType): SyntaxNode? =
    children.lastOrNull { it.elementType == type }

fun SyntaxNode.lastChildOf(vararg types: IElementType): SyntaxNode? =
    children.lastOrNull { it.elementType in types }

// Range of the node as offset and length.
fun SyntaxNode.syntaxRange(): SyntaxRange =
    SyntaxRange(startOffset.toInt(), (endOffset - startOffset).toInt())

//
// Domain-specific helpers
//

// Text between the start of the node's line and the node itself.
fun getNodeIndent(text: NormalizedFileText, node: SyntaxNode): String {
    // todo will not work if there is a mismatch between `ast` and `text`
    val nodeStartOffset = node.startOffset.toInt()
    val lineNo = text.offsetToLine(nodeStartOffset)
    val lineStartOffset = text.lineStartOffset(lineNo)
    // A node at the very start of its line gets an empty indent.
    return if (nodeStartOffset > lineStartOffset) {
        text.text.substring(lineStartOffset, nodeStartOffset)
    } else {
        ""
    }
}

fun endsWithNewLine(text: NormalizedFileText, from: Long) = endsWithNewLine(text, from.toInt())

// True if only whitespace follows `from` up to the next line break or the end of the text.
fun endsWithNewLine(text: NormalizedFileText, from: Int): Boolean {
    for (i in from until text.text.length) {
        val it = text.text[i]

        if (it == '\n') {
            return true
        }

        // Any non-whitespace character before the line break means more code follows on the same
        // line.
        if (!it.isWhitespace()) {
            return false
        }
    }

    // Running off the end of the text counts as ending the line, so a `from` at or past the length
    // also gives true.
    return true
}

//
// Parents
//

val SyntaxNode.parent: SyntaxNode?
    get() = parent()

fun SyntaxNode.getParent(type: IElementType): SyntaxNode? {
    // The search starts at the parent, so the node itself never matches, even when it has `type`.
    var p = parent
    while (p != null) {
        if (p.elementType == type) {
            return p
        }
        p = p.parent
    }
    return null
}

fun SyntaxNode.hasParent(type: IElementType): Boolean = getParent(type) != null

// True if any ancestor's element type is an instance of `T`.
inline fun <reified T : IElementType> SyntaxNode.hasParentOf(): Boolean {
    // As in `getParent`, the node's own type is not checked, only its ancestors.
    var p = parent
    while (p != null) {
        if (p.elementType is T) {
            return true
        }
        p = p.parent
    }
    return false
}

//
// Sequences
//

val SyntaxNode.leftSiblings: Sequence<SyntaxNode>
    get() = generateSequence(prevSibling()) { it.prevSibling() }

val SyntaxNode.rightSiblings: Sequence<SyntaxNode>
    get() = generateSequence(nextSibling()) { it.nextSibling() }

/**
 * Nearest ancestor first, up to the root; the node itself is not included.
 */
val SyntaxNode.parents: Sequence<SyntaxNode>
    get() = generateSequence(parent) { it.parent }

// Debug dump of the subtree: one line per node with type, offsets and a text preview.
fun SyntaxNode.dumpTree(): String {
    val sb = StringBuilder()
    fun dump(n: SyntaxNode, indent: String) {
        n.children.forEach {
            // Newlines are flattened so each node stays on one line, and the preview is cut to 32
            // characters.
            sb.append(indent).append(it.elementType)
                .append(" [${it.startOffset}-${it.endOffset}] ")
                .append(it.text.toString().replace('\n', ' ').take(32))
                .append('\n')
            dump(it, "$indent    ")
        }
    }
    // The root itself is not printed; its descendants start unindented and each level adds four
    // spaces.
    dump(this, "")
    return sb.toString()
}
