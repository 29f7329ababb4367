package com.jetbrains.fuzzix.lang.jvm

import com.jetbrains.fuzzix.IndexedFileId

/**
 * A resolved JVM declaration together with the file it lives in and that file's stub
 */
data class JvmResolveTarget<T : JvmFileStub.JvmDeclarationStub>(
    val fileId: IndexedFileId,
    val fileStub: JvmFileStub,
    val target: T
)

/**
 * The same target typed as a class, or null when it is not one
 */
fun JvmResolveTarget<*>.asClass(): JvmResolveTarget<JvmFileStub.ClassInfo>? =
    (target as? JvmFileStub.ClassInfo)?.let { JvmResolveTarget(fileId, fileStub, it) }

fun JvmResolveTarget<JvmFileStub.ClassInfo>.nestedClasses(): List<JvmFileStub.ClassInfo> = target.nestedClasses

/**
 * The class declaring this target, in the same file; null for top-level classes and locals.
 */
fun JvmResolveTarget<*>.containingClass(): JvmResolveTarget<JvmFileStub.ClassInfo>? =
    target.containingClass?.let { JvmResolveTarget(fileId, fileStub, it) }

/**
 * Fully qualified name: package, outer classes and short name joined by dots, e.g. "a.b.Outer.Inner".
 */
fun JvmResolveTarget<JvmFileStub.ClassInfo>.fqn(): String =
    (containingClass()?.fqn() ?: fileStub.packageName).let { if (it.isEmpty()) target.shortName else "$it.${target.shortName}" }
