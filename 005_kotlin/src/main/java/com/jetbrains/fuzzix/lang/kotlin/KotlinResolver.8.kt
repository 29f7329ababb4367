package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmIndexFacade
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import fleet.com.jetbrains.lang.syntax.SyntaxNode

class KotlinResolver {

    open class Impl(private val jvmIndex: JvmIndexFacade) : KotlinStructuredIterator() {

        // Hands the accessible fields named fieldName and their matching accessors to the consumer,
        // taken from hintTargets when given, otherwise from the index.
        private suspend fun lookupField(
            hintTargets: List<JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>>?,
            fieldName: String,
            accessorName: String,
            node: SyntaxNode,
            accessorKind: KotlinResolveUtil.AccessorKind,
            consumer: suspend (JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>) -> Unit,
        ) {
            // A non-null hint list replaces the index lookup entirely, so an empty list yields no
            // candidates rather than falling back to the index.
            if (hintTargets != null) {
                hintTargets.filter {
                    it.target is JvmFileStub.FieldInfo && it.target.shortName == fieldName
                }.forEach {
                    if (memberAccessRightsFilter(node, it)) {
                        consumer(it)
                    }
                }
                hintTargets.filter {
                    it.target is JvmFileStub.MethodInfo && it.target.shortName == accessorName
                }.forEach {
                    // The filter above keeps only targets whose stub is a MethodInfo, so this cast
                    // narrows just the type parameter.
                    @Suppress("unchecked_cast")
                    val candidate = it as JvmResolveTarget<JvmFileStub.MethodInfo>
                    // A name match alone isn't enough; the method must also pass the accessor
                    // check for this field and accessor kind.
                    if (resolveAsFieldReferenceAccessorFilter(fieldName, accessorKind, candidate) &&
                        memberAccessRightsFilter(node, candidate)
                    ) {
                        consumer(candidate)
                    }
                }
            } else {
                // In both branches fields reach the consumer before accessors.
                jvmIndex.lookupFields(fieldName) { candidate ->
                    if (memberAccessRightsFilter(node, candidate)) {
                        consumer(candidate)
                    }
                }
                jvmIndex.lookupMethods(accessorName) { candidate ->
                    if (resolveAsFieldReferenceAccessorFilter(fieldName, accessorKind, candidate) &&
                        memberAccessRightsFilter(node, candidate)
                    ) {
                        consumer(candidate)
                    }
                }
            }
        }
    }
}
