package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import com.jetbrains.fuzzix.lang.kotlin.KotlinResolver.Impl.Companion.ktFeatureFilter
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import kotlin.jvm.internal.Ref

/**
 * Always calls consumer exactly once, with either a constructor or classTarget.
 */
internal suspend fun KotlinResolver.Impl.resolveCtorTargets(
  resolvedAsClass: Ref.BooleanRef,
  argsCount: Int,
  hasNamedArgs: Boolean,
  node: SyntaxNode,
  classTarget: JvmResolveTarget<JvmFileStub.ClassInfo>,
  consumer: suspend (JvmResolveTarget<*>) -> Unit,
) {
  // Set unconditionally, even when classTarget itself ends up emitted.
  resolvedAsClass.element = true
  val ctorTargets = classTarget.target
    .methods
    .filter { JvmFileStub.ModifierFlags.Ctor in it.modifiers }
    .filter { argsCount in it.argsLo..it.argsHi }
    .filter { ktFeatureFilter(hasNamedArgs, it) }
    .map { JvmResolveTarget(classTarget.fileId, classTarget.fileStub, it) }
    .filter { memberAccessRightsFilter(node, it) }

  // Falls back to the class itself unless exactly one constructor matches.
  (ctorTargets.singleOrNull() ?: classTarget)
    .also { consumer(it) }
}
