/*
 * Passes one accessor-method candidate for a field to the consumer only when it passes both the
 * accessor filter for the field name and kind and the access-rights check at node.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import com.jetbrains.fuzzix.lang.kotlin.KotlinResolver.Impl.Companion.accessorFilter
import fleet.com.jetbrains.lang.syntax.SyntaxNode

internal suspend fun KotlinResolver.Impl.lookupFieldCandidate(
  node: SyntaxNode,
  fieldName: String,
  accessorKind: KotlinResolveUtil.AccessorKind,
  candidate: JvmResolveTarget<JvmFileStub.MethodInfo>,
  consumer: suspend (JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>) -> Unit,
) {
  // The accessor filter runs first, so a rejected candidate skips the access-rights check.
  if (!accessorFilter(fieldName, accessorKind, candidate))
    return

  if (memberAccessRightsFilter(node, candidate))
    consumer(candidate)
}
