/*
 * Walks the syntax tree of a `FleetAst` depth-first and calls overridable hooks, so subclasses
 * collect data by overriding `visitBefore`, `visitChildren` and `visitAfter` and then calling
 * `iterate()`. The text, tree and whitespace-and-comment set all come from that one `FleetAst`.
 * Nodes can also be turned into comparable names made only of their meaningful tokens, and
 * searched by type and offset.
 */
package com.jetbrains.fuzzix.lang

import com.jetbrains.fuzzix.TextPosition

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children

@Suppress("UnstableApiUsage")
open class FleetAstIterator(val ast: FleetAst) {
    open val whitespacesAndComments = ast.whitespacesAndComments
    val text = ast.text
    val tree = ast.tree

    /**
     * A node with no children counts as a token, whatever its element type.
     */
    open fun isToken(n: SyntaxNode) = n.firstChild() == null

    // Concatenated text of all tokens except whitespace and comments.
    protected fun SyntaxNode.canonicalText(): String {
        val builder = StringBuilder()
        appendCanonical(this, builder)
        return builder.toString()
    }

    /**
     * Names are capped at 250 characters, so longer canonical texts are cut short.
     */
    fun SyntaxNode.identifierName(): String =
        canonicalText().take(MAX_IDENTIFIER_LENGTH)

    fun findNodeInAst(type: IElementType, offset: Int): SyntaxNode? {
        return findInTree(offset, type, tree)
    }

    private fun appendCanonical(n: SyntaxNode, builder: StringBuilder) {
        when {
            isToken(n) -> {
                if (!whitespacesAndComments.contains(n.elementType)) {
                    builder.append(n.text(text))
                }
            }

            // Zero-length composite nodes add nothing. For example, tokens `a`, a space and `b`
            // give "ab".
            n.startOffset < n.endOffset -> {
                n.children.forEach { c -> appendCanonical(c, builder) }
            }
        }
    }

    /**
     * `visitAfter` runs even when `visitChildren` returns false, so before and after calls always
     * come in pairs.
     */
    private fun iterate(node: SyntaxNode) {
        visitBefore(node)
        if (visitChildren(node)) {
            node.children().forEach { iterate(it) }
        }
        visitAfter(node)
    }

    open fun visitBefore(node: SyntaxNode) {
    }

    open fun visitAfter(node: SyntaxNode) {
    }

    /**
     * By default, children of empty-range nodes are skipped.
     */
    open fun visitChildren(node: SyntaxNode): Boolean {
        return node.startOffset < node.endOffset
    }

    private fun findInTree(offset: Int, type: IElementType, parent: SyntaxNode): SyntaxNode? {
        // Both ends are inclusive, so an offset equal to `endOffset` still matches. When two
        // siblings touch at that offset, the earlier one is searched first.
        if (parent.startOffset > offset || offset > parent.endOffset) {
            return null
        }

        // The parent is checked before its children, so the outermost node of the type that covers
        // the offset is returned.
        if (parent.elementType == type) {
            return parent
        }

        for (c in parent.children) {
            val n = findInTree(offset, type, c)
            if (n != null) {
                return n
            }
        }

        return null
    }

    /**
     * The qualifier picks the iterator's normalized text over the node's own `text` member.
     */
    fun SyntaxNode.toPosition(): TextPosition = toPosition(this@FleetAstIterator.text)

    fun iterate() {
        iterate(tree)
    }

    companion object {
        const val MAX_IDENTIFIER_LENGTH = 250
    }
}
