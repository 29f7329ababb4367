/*
 * Passes a target that converts to a class on to the consumer and flags that success.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import com.jetbrains.fuzzix.lang.jvm.asClass
import kotlin.jvm.internal.Ref

internal suspend fun resolveQualifierAsClass(
  target: JvmResolveTarget<*>,
  consumer: JvmResolveConsumer<JvmFileStub.ClassInfo>,
  resolvedAsClass: Ref.BooleanRef
) {
  val clazz = target.asClass()
  if (clazz != null) {
    consumer(clazz)
    // Only ever set to true, so the caller must initialize the flag.
    resolvedAsClass.element = true
  }
}
