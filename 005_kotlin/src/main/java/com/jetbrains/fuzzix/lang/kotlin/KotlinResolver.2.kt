package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.Declaration
import com.jetbrains.fuzzix.lang.children
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.hasParent
import com.jetbrains.fuzzix.lang.jvm.JvmDeclaration
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmIndexFacade
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import com.jetbrains.fuzzix.lang.jvm.nestedClasses
import com.jetbrains.fuzzix.lang.parent
import com.jetbrains.fuzzix.lang.rightSiblings
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

class KotlinResolver {

    class Impl(val jvmIndex: JvmIndexFacade) : KotlinStructuredIterator() {

        private suspend fun resolveAsClassReference(
            node: SyntaxNode,
            hint: Declaration?,
            consumer: suspend (JvmResolveTarget<JvmFileStub.ClassInfo>) -> Unit,
        ) {
            val hintClasses: List<JvmResolveTarget<JvmFileStub.ClassInfo>>? = (hint as? JvmDeclaration)?.let { declaration ->
                declaration.stubs?.filterIsInstance<JvmFileStub.ClassInfo>()?.map { stub -> JvmResolveTarget(declaration.fileId, stub.containingFile(), stub) }
            }
            // A hint without any class stubs cannot resolve to a class
            if (hint != null && hintClasses.isNullOrEmpty()) return
            // A node without an identifier token yields no candidates.
            val identifier = node.children.firstOrNull { child -> child.elementType == KtTokens.IDENTIFIER } ?: return
            val qualifier = getQualifierExpression(node)
            val shortName = identifierName(identifier)
            if (qualifier != null) {
                // Look for a nested class with this name in the qualifier class or any of its superclasses
                val qualifierResolved = resolveQualifierAsClass(qualifier) { qualifierTarget ->
                    fun findNestedIn(outerClass: JvmResolveTarget<JvmFileStub.ClassInfo>): List<JvmResolveTarget<JvmFileStub.ClassInfo>> =
                        outerClass.nestedClasses()
                            .filter { nested -> nested.shortName == shortName }
                            .map { nested -> JvmResolveTarget(outerClass.fileId, outerClass.fileStub, nested) }

                    jvmIndex.forAllSuperclassesOf(qualifierTarget, true).collect { superclass ->
                        for (nestedTarget in findNestedIn(superclass)) {
                            consumer(nestedTarget)
                        }
                    }
                }
                // A qualifier that resolves as a class ends the search here, so its nested classes
                // are the only candidates and no top-level class with the same short name is
                // tried.
                if (qualifierResolved) return
            }
            val filteredConsumer: suspend (JvmResolveTarget<JvmFileStub.ClassInfo>) -> Unit = filteredConsumer@{ candidate ->
                if (!classImportsAndAccessFilter(node, qualifier?.let { identifierName(it) }, candidate)) return@filteredConsumer
                if (node.parent?.elementType == KtNodeTypes.USER_TYPE) {
                    // The number of type arguments must match the candidate's type parameters
                    val typeArgs = node.rightSiblings
                        .firstOrNull { sibling -> sibling.elementType == KtNodeTypes.TYPE_ARGUMENT_LIST }
                        ?.children
                        ?.count { child -> child.elementType == KtNodeTypes.TYPE_PROJECTION } ?: 0
                    // A type without an argument list counts as zero, so `Foo` only matches
                    // classes with no type parameters, and `Foo<A, B>` only matches classes with
                    // exactly two.
                    if (candidate.target.typeParameters != typeArgs) return@filteredConsumer
                }
                // Final classes cannot appear as supertypes
                if (node.hasParent(KtNodeTypes.SUPER_TYPE_ENTRY)
                    && !node.hasParent(KtNodeTypes.TYPE_ARGUMENT_LIST)
                    && candidate.target.modifiers.contains(JvmFileStub.ModifierFlags.Final)
                ) return@filteredConsumer
                consumer(candidate)
            }
            // hintClasses is null here only when there was no hint, because a non-null hint
            // without class stubs returned earlier.
            if (hintClasses == null) {
                jvmIndex.lookupClasses(shortName, filteredConsumer)
            } else {
                // With a hint, only the hint's own class stubs are candidates, and they still go
                // through the same import, arity and finality checks.
                hintClasses.filter { candidate -> candidate.target.shortName == shortName }.forEach { candidate -> filteredConsumer(candidate) }
            }
        }
    }
}
