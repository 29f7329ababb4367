/*
 * Declares a suspending callback type for resolve targets and a lookup of nested classes by short
 * name, with each match wrapped in the outer class's file id and stub.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget

/**
 * The callback takes one resolve target and returns nothing, so results are reported by calling it
 * rather than returned.
 */
typealias JvmResolveConsumer<T> = suspend (JvmResolveTarget<T>) -> Unit

/**
 * The classes named [shortName] nested in [outerClass], in its file
 */
fun findNestedIn(shortName: String, outerClass: JvmResolveTarget<JvmFileStub.ClassInfo>): List<JvmResolveTarget<JvmFileStub.ClassInfo>> =
    outerClass.target.nestedClasses
        .filter { nested -> nested.shortName == shortName }
        .map { nested -> JvmResolveTarget(outerClass.fileId, outerClass.fileStub, nested) }
