package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.Declaration
import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.IndexedStubs
import com.jetbrains.fuzzix.NavigationTarget
import com.jetbrains.fuzzix.lang.FleetAst
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.getChildren
import com.jetbrains.fuzzix.lang.getParents
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmIndexFacade
import com.jetbrains.fuzzix.lang.jvm.JvmResolveCache
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import com.jetbrains.fuzzix.lang.jvm.asClass
import com.jetbrains.fuzzix.lang.jvm.nestedClasses

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

class KotlinResolver(
    val parserFactory: () -> FleetPsiParser
) {
    suspend fun resolveCursor(index: IndexedStubs, fileId: IndexedFileId, text: String, offset: Int, resultConsumer: suspend (NavigationTarget) -> Unit) {
        val facade = JvmIndexFacade(index, fileId)
        facade.init()
        val impl = Impl(facade, fileId, FleetAst(text, parserFactory()))
        // The editor offset is mapped into tree offsets first; with no identifier there, nothing
        // is reported.
        impl.findNodeInAst(KtTokens.IDENTIFIER, impl.text.textToTreeOffset(offset))?.let { identifier ->
            impl.resolve(identifier) { target ->
                resultConsumer(target)
            }
        }
    }

    class Imports(
        val wildcardImports: List<String>,
        val symbolImports: List<String>
    )

    open class Impl(
        val jvmIndex: JvmIndexFacade,
        val fileId: IndexedFileId,
        ast: FleetAst
    ) : KotlinStructuredIterator(ast) {
        /**
         * Imports are collected once, on first use.
         */
        private val imports: Imports by lazy {
            collectImports()
        }

        private val resolveCache = JvmResolveCache()
        private val superClassesCache = JvmResolveCache()

        fun findContainerClasses(node: SyntaxNode): List<JvmResolveTarget<JvmFileStub.ClassInfo>> {
            // Enclosing class declarations, outermost first
            val clsDeclarationNodes = node.getParents().filter {
                it.elementType in setOf(KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION)
            }.toList().reversed()
            if (clsDeclarationNodes.isEmpty()) {
                return emptyList()
            }
            val classes = mutableListOf<JvmResolveTarget<JvmFileStub.ClassInfo>>()
            for (declarationNode in clsDeclarationNodes) {
                // The first identifier child is taken as the class name; a declaration without one
                // adds nothing to the chain.
                declarationNode.getChildren().firstOrNull {
                    it.elementType == KtTokens.IDENTIFIER
                }?.let { identifier ->
                    if (classes.isEmpty()) {
                        // The outermost found class must be a top-level class of the current
                        // file's stub.
                        jvmIndex.getCurrentFileStub().let { topLevelStub ->
                            topLevelStub.getTopClasses().find { it.shortName == identifierName(identifier) }?.let {
                                classes.add(JvmResolveTarget(fileId, topLevelStub, it))
                            }
                        }
                    }
                    else {
                        // A nested level is looked up only inside the last class actually found,
                        // so a level missing from the stubs is skipped and its inner classes are
                        // searched one level further out.
                        classes.last().let { lastStub ->
                            lastStub.nestedClasses().find { it.shortName == identifierName(identifier) }?.let {
                                classes.add(JvmResolveTarget(lastStub.fileId, lastStub.fileStub, it))
                            }
                        }
                    }
                }
            }
            return classes
        }

        suspend fun resolve(node: SyntaxNode, hint: Declaration? = null, consumer: suspend (JvmResolveTarget<*>) -> Unit) {
            // Results are cached per node, so resolving the same node twice reuses the first
            // result.
            resolveCache.withCache(node, consumer) {
                resolveNode(node, hint, consumer)
            }
        }

        private suspend fun collectSuperclasses(node: SyntaxNode): List<JvmResolveTarget<JvmFileStub.ClassInfo>> {
            // Superclasses use their own cache, so they don't mix with plain resolve results; a
            // null result gives an empty list.
            return superClassesCache.compute(node) {
                computeSuperclasses(node)
            }?.targets?.mapNotNull { it.asClass() } ?: emptyList()
        }

        private suspend fun resolveQualifierAsClass(qualifier: SyntaxNode, consumer: suspend (JvmResolveTarget<JvmFileStub.ClassInfo>) -> Unit): Boolean {
            var resolvedAsClass = false
            // Returns true if at least one resolved target is a class; other targets are ignored,
            // not passed on.
            resolve(qualifier) { target ->
                target.asClass()?.let {
                    resolvedAsClass = true
                    consumer(it)
                }
            }
            return resolvedAsClass
        }
    }
}
