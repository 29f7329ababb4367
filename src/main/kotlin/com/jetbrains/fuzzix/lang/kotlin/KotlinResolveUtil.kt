package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.firstChildOf
import com.jetbrains.fuzzix.lang.parent
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

object KotlinResolveUtil {
    enum class AccessorKind { GETTER, SETTER }

    /**
     * SETTER for a name assigned with `=`, as in `foo = 1` or `a.foo = 1`; GETTER for any other use.
     */
    fun accessorKind(identifier: SyntaxNode): AccessorKind {
        var expression = identifier.parent ?: return AccessorKind.GETTER
        // The selector of a qualified expression stands for the whole expression
        while (expression.parent?.elementType == KtNodeTypes.DOT_QUALIFIED_EXPRESSION && expression.nextSibling() == null) {
            expression = expression.parent!!
        }
        val assignment = expression.parent?.takeIf { it.elementType == KtNodeTypes.BINARY_EXPRESSION } ?: return AccessorKind.GETTER
        val operation = assignment.firstChildOf(KtNodeTypes.OPERATION_REFERENCE)
        return if (operation?.firstChildOf(KtTokens.EQ) != null && expression.startOffset < operation.startOffset) {
            AccessorKind.SETTER
        } else {
            AccessorKind.GETTER
        }
    }

    fun accessorFunctionName(identifier: SyntaxNode, name: String): String = when (accessorKind(identifier)) {
        AccessorKind.GETTER -> getterFunctionName(name)
        AccessorKind.SETTER -> "set" + name.removeIsPrefix().replaceFirstChar { it.uppercaseChar() }
    }

    /**
     * The JVM getter of a property: `getFoo` for `foo`, and `isFoo` keeps its name.
     */
    fun getterFunctionName(name: String): String =
        if (name.removeIsPrefix() != name) name else "get" + name.replaceFirstChar { it.uppercaseChar() }

    private fun String.removeIsPrefix(): String =
        if (length > 2 && startsWith("is") && this[2].isUpperCase()) substring(2) else this
}
