/*
 * Collects a flow of resolved class targets and, for each one, forwards to the consumer every
 * match findNestedIn returns for the fixed short name.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import kotlinx.coroutines.flow.FlowCollector

internal class ClassReferenceCollector<T>(private val shortName: String, private val consumer: suspend (JvmResolveTarget<JvmFileStub.ClassInfo>) -> Unit) : FlowCollector<JvmResolveTarget<JvmFileStub.ClassInfo>> {
    override suspend fun emit(superClass: JvmResolveTarget<JvmFileStub.ClassInfo>) {
        findNestedIn(shortName, superClass).forEach { consumer(it) }
    }
}
