/*
 * Passes a field candidate on to the consumer only when memberAccessRightsFilter accepts it for
 * the given node; rejected candidates are dropped without any signal.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import fleet.com.jetbrains.lang.syntax.SyntaxNode

private suspend fun KotlinResolver.Impl.lookupField(node: SyntaxNode, candidate: JvmResolveTarget<out JvmFileStub.FieldInfo>, consumer: suspend (JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>) -> Unit) {
    if (memberAccessRightsFilter(node, candidate)) {
        consumer(candidate)
    }
}
