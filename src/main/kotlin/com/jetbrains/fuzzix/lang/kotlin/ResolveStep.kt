/*
 * Performs one resolution step on a Kotlin syntax node. Wrapper nodes are unwrapped to a single
 * inner node and handed back to resolve with cachingConsumer only. A reference expression is
 * looked up first as a local declaration, then as a method, class or field. Other element types
 * produce nothing.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.Declaration
import com.jetbrains.fuzzix.lang.children
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.firstChildOf
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import com.jetbrains.fuzzix.lang.parent
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

internal suspend fun KotlinResolver.Impl.resolveStep(node: SyntaxNode, hint: Declaration?, cachingConsumer: suspend (JvmResolveTarget<*>) -> Unit, consumer: suspend (JvmResolveTarget<*>) -> Unit) {
    when (node.elementType) {
        KtTokens.IDENTIFIER -> node.parent?.let { resolve(it, hint, cachingConsumer) }
        KtNodeTypes.REFERENCE_EXPRESSION -> {
            // A local declaration takes precedence: it goes to consumer, not cachingConsumer, and no class,
            // method or field lookup follows.
            resolveAsLocalDeclaration(node)?.also {
                consumer(it)
                return
            }
            // The parent type picks the lookups: a call's callee is tried as a method and then a
            // field, a name inside a type only as a class, and anything else as a class and then a
            // field.
            val parentType = node.parent?.elementType
            if (parentType == KtNodeTypes.CALL_EXPRESSION) {
                resolveAsMethodReference(node, hint, cachingConsumer)
            } else if (parentType == KtNodeTypes.USER_TYPE) {
                resolveAsClassReference(node, hint, cachingConsumer)
                // Inside a type only a class can match, so the field lookup is skipped.
                return
            } else {
                resolveAsClassReference(node, hint, cachingConsumer)
            }
            // Outside of a type, the reference may also denote a field
            resolveAsFieldReference(node, hint, cachingConsumer)
        }
        KtNodeTypes.CALL_EXPRESSION -> node.firstChildOf(KtNodeTypes.REFERENCE_EXPRESSION)?.let { resolve(it, hint, cachingConsumer) }
        // Only the last child is resolved, so for a.b the receiver a is never looked up here.
        KtNodeTypes.DOT_QUALIFIED_EXPRESSION -> node.children.lastOrNull()?.let { resolve(it, hint, cachingConsumer) }
        KtNodeTypes.USER_TYPE -> node.firstChildOf(KtNodeTypes.REFERENCE_EXPRESSION)?.let { resolve(it, hint, cachingConsumer) }
        KtNodeTypes.TYPE_REFERENCE -> node.firstChildOf(KtNodeTypes.USER_TYPE)?.let { resolve(it, hint, cachingConsumer) }
        else -> {
        }
    }
}
