/*
 * Collects static methods named methodName from a class and, if it has a nested class flagged
 * KtCompanion, from that companion object, then feeds each one to the consumer. Both lists go
 * through the same chain: name match, modifier check, methodCommonFilter on argument counts and
 * named arguments, wrapping in a JvmResolveTarget that reuses the qualifier's fileId and fileStub,
 * and memberAccessRightsFilter against node. Class methods are fed to the consumer first.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import com.jetbrains.fuzzix.lang.jvm.nestedClasses
import com.jetbrains.fuzzix.lang.kotlin.KotlinResolver.Impl.Companion.methodCommonFilter
import fleet.com.jetbrains.lang.syntax.SyntaxNode

internal suspend fun KotlinResolver.Impl.resolveStaticMethodsInClass(
  qualifierTarget: JvmResolveTarget<JvmFileStub.ClassInfo>,
  consumer: suspend (JvmResolveTarget<*>) -> Unit,
  methodName: String,
  argsCount: Int,
  typeArgsCount: Int?,
  hasNamedArgs: Boolean,
  node: SyntaxNode
) {
  val methods = qualifierTarget.target.methods
    .filter { it.shortName == methodName }
    .filter {
      // In the class itself either Static or KtStatic qualifies, while the companion accepts only
      // KtStatic.
      it.modifiers.contains(JvmFileStub.ModifierFlags.Static) ||
      it.modifiers.contains(JvmFileStub.ModifierFlags.KtStatic)
    }
    .filter {
      methodCommonFilter(argsCount, typeArgsCount, hasNamedArgs, it)
    }
    .map { JvmResolveTarget(qualifierTarget.fileId, qualifierTarget.fileStub, it) }
    .filter { memberAccessRightsFilter(node, it) }

  // Static members declared in the companion object, if there is one
  val companionMethods = qualifierTarget.nestedClasses()
    .find { it.modifiers.contains(JvmFileStub.ModifierFlags.KtCompanion) }
    ?.let { companionObject ->
      companionObject.methods
        .filter { it.shortName == methodName }
        .filter {
          it.modifiers.contains(JvmFileStub.ModifierFlags.KtStatic)
        }
        .filter {
          methodCommonFilter(argsCount, typeArgsCount, hasNamedArgs, it)
        }
        .map { JvmResolveTarget(qualifierTarget.fileId, qualifierTarget.fileStub, it) }
        .filter { memberAccessRightsFilter(node, it) }
    }
    ?: emptyList()

  (methods + companionMethods)
    .forEach {
      consumer(it)
    }
}
