package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.lang.FleetAst
import com.jetbrains.fuzzix.lang.FleetAstIterator
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.firstChildOf
import com.jetbrains.fuzzix.lang.leftSiblings
import com.jetbrains.fuzzix.lang.parent

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtToken
import fleet.org.jetbrains.kotlin.lexer.KtTokens

abstract class KotlinStructuredIterator(ast: FleetAst) : FleetAstIterator(ast) {
    /**
     * A node is a token if it belongs to the [KtToken] element type.
     */
    override fun isToken(n: SyntaxNode): Boolean = n.elementType is KtToken

    /**
     * Skips the children of package directives, import lists and value argument names.
     */
    override fun visitChildren(node: SyntaxNode): Boolean {
        return when (node.elementType) {
            KtNodeTypes.PACKAGE_DIRECTIVE, KtNodeTypes.IMPORT_LIST, KtNodeTypes.VALUE_ARGUMENT_NAME -> false
            else -> super.visitChildren(node)
        }
    }

    /**
     * Find the package name of the current file, or an empty string if there is none.
     */
    val packageName: String get() {
        tree.firstChildOf(KtNodeTypes.PACKAGE_DIRECTIVE)?.let { directive ->
            directive.firstChildOf(KtNodeTypes.DOT_QUALIFIED_EXPRESSION, KtNodeTypes.REFERENCE_EXPRESSION)?.let { qualifiedExpression ->
                return qualifiedExpression.canonicalText()
            }
        }
        return ""
    }

    fun getQualifierExpression(node: SyntaxNode): SyntaxNode? {
        // For `a.b`, after skipping whitespace and comments, the nearest left sibling must be a
        // DOT; the one before it is the qualifier, kept only if a reference or user type.
        node.leftSiblings.filter {
            it.elementType !in KtTokens.WHITE_SPACE_OR_COMMENT_BIT_SET
        }.dropIfOrEmpty { it.elementType == KtTokens.DOT }.firstOrNull()
            ?.takeIf { it.elementType == KtNodeTypes.REFERENCE_EXPRESSION || it.elementType == KtNodeTypes.USER_TYPE }?.let { return it }
        // Inside a call such as `a.b()` or `a?.b()`, the qualifier is searched among the call
        // expression's left siblings behind the dot.
        node.parent?.takeIf { it.elementType == KtNodeTypes.CALL_EXPRESSION }?.leftSiblings
            ?.filter { it.elementType !in KtTokens.WHITE_SPACE_OR_COMMENT_BIT_SET }
            ?.dropIfOrEmpty { it.elementType == KtTokens.DOT || it.elementType == KtTokens.SAFE_ACCESS }
            ?.firstOrNull { it.elementType == KtNodeTypes.REFERENCE_EXPRESSION }?.let { return it }
        // In a dot-qualified parent, the node before the dot is returned whatever its type.
        node.parent()?.takeIf { it.elementType == KtNodeTypes.DOT_QUALIFIED_EXPRESSION }?.let {
            node.leftSiblings.filter {
                it.elementType !in KtTokens.WHITE_SPACE_OR_COMMENT_BIT_SET
            }.dropIfOrEmpty { it.elementType == KtTokens.DOT }.firstOrNull()
        }?.let { return it }

        return null
    }

    @JvmName("getQualifierExpressionOf")
    fun SyntaxNode.getQualifierExpression(): SyntaxNode? = getQualifierExpression(this)

    /**
     * If the first element of the sequence satisfies the predicate, drop it and return the rest.
     * Otherwise, return an empty sequence.
     */
    protected fun <T> Sequence<T>.dropIfOrEmpty(predicate: (T) -> Boolean): Sequence<T> {
        // The sequence is read twice, by firstOrNull and again by drop(1), so it must be iterable
        // more than once.
        firstOrNull()?.let { head ->
            if (predicate(head)) {
                return drop(1)
            }
        }
        // An empty sequence or a non-matching head both give empty, so a following firstOrNull
        // yields null.
        return emptySequence()
    }
}
