package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import com.jetbrains.fuzzix.lang.jvm.nestedClasses
import fleet.com.jetbrains.lang.syntax.SyntaxNode

// Members used here but declared elsewhere in this class:
//   fun getFileId(): IndexedFileId
//   suspend fun memberAccessRightsFilter(node: SyntaxNode, candidate: JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>): Boolean
//   fun accessorFilter(fieldName: String, accessorKind: KotlinResolveUtil.AccessorKind, candidate: JvmResolveTarget<JvmFileStub.MethodInfo>): Boolean
class KotlinResolver {

    open class Impl : KotlinStructuredIterator() {

        /**
         * Collects the accessible fields named [fieldName] and the matching accessors named [accessorName]
         * declared in [target] and in its companion object.
         */
        internal suspend fun resolveInClass(
            fieldName: String,
            node: SyntaxNode,
            accessorName: String,
            accessorKind: KotlinResolveUtil.AccessorKind,
            target: JvmResolveTarget<JvmFileStub.ClassInfo>,
        ): List<JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>> {
            // Each candidate is wrapped with the outer target's file id and stub before the access
            // check, because the filter takes a JvmResolveTarget. Companion members get the same
            // file too, and only the first nested class flagged KtCompanion is searched.
            val fields: List<JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>> = target.target.fields
                .filter { it.shortName == fieldName }
                .map { JvmResolveTarget(target.fileId, target.fileStub, it) }
                .filter { memberAccessRightsFilter(node, it) }

            // Fields declared in the companion object
            val ktFields: List<JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>> = target.nestedClasses()
                .firstOrNull { it.modifiers.contains(JvmFileStub.ModifierFlags.KtCompanion) }
                ?.let { companionObject ->
                    companionObject.fields
                        .filter { it.shortName == fieldName }
                        .map { JvmResolveTarget(target.fileId, target.fileStub, it) }
                        .filter { memberAccessRightsFilter(node, it) }
                } ?: emptyList()

            // accessorFilter runs before the access check, so only methods that fit fieldName and
            // accessorKind get access-checked.
            val accessors: List<JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>> = target.target.methods
                .filter { it.shortName == accessorName }
                .map { JvmResolveTarget(target.fileId, target.fileStub, it) }
                .filter { accessorFilter(fieldName, accessorKind, it) }
                .filter { memberAccessRightsFilter(node, it) }

            // Accessors declared in the companion object
            val ktAccessors: List<JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>> = target.nestedClasses()
                .firstOrNull { it.modifiers.contains(JvmFileStub.ModifierFlags.KtCompanion) }
                ?.let { companionObject ->
                    companionObject.methods
                        .filter { it.shortName == accessorName }
                        .map { JvmResolveTarget(target.fileId, target.fileStub, it) }
                        .filter { accessorFilter(fieldName, accessorKind, it) }
                        .filter { memberAccessRightsFilter(node, it) }
                } ?: emptyList()

            // The result always keeps this order: class fields, companion fields, class accessors,
            // companion accessors. Nothing is deduplicated, and an empty list means nothing
            // matched or passed the access check.
            return fields + ktFields + accessors + ktAccessors
        }
    }
}
