/*
 * Resolves members of the qualifier class through resolveInClass and passes to the consumer only
 * those whose modifiers include Static or KtStatic.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import fleet.com.jetbrains.lang.syntax.SyntaxNode

internal suspend fun KotlinResolver.Impl.resolveStaticMembersInClass(
  fieldName: String,
  node: SyntaxNode,
  accessorName: String,
  accessorKind: KotlinResolveUtil.AccessorKind,
  qualifierTarget: JvmResolveTarget<JvmFileStub.ClassInfo>,
  consumer: suspend (JvmResolveTarget<*>) -> Unit,
) = resolveInClass(fieldName, node, accessorName, accessorKind, qualifierTarget)
  .filter { JvmFileStub.ModifierFlags.Static in it.target.modifiers || JvmFileStub.ModifierFlags.KtStatic in it.target.modifiers }
  .forEach {
    // The consumer runs once per matching member, in resolveInClass order, and never runs if
    // nothing matches.
    consumer(it)
  }
