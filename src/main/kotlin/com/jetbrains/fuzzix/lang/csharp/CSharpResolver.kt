package com.jetbrains.fuzzix.lang.csharp

import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.IndexedStubs
import com.jetbrains.fuzzix.NavigationTarget
import com.jetbrains.fuzzix.lang.childrenOf
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.firstChildOf
import com.jetbrains.fuzzix.lang.leftSiblings
import com.jetbrains.fuzzix.lang.parent

import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsNode
import fleet.com.jetbrains.lang.syntax.SyntaxNode

/**
 * Go to definition: resolves the identifier at the caret by its role, through the index.
 */
object CSharpResolver {
    suspend fun resolveCursor(index: IndexedStubs, fileId: IndexedFileId, text: String, caret: Int, consumer: suspend (NavigationTarget) -> Unit) {
        val indexFacade = CSharpIndexFacade(index, fileId)
        indexFacade.init()
        val impl = Impl(indexFacade, text)
        // The caret is an offset into the original text; with no identifier there, nothing is
        // reported.
        val identifier = impl.findNodeInAst(CSharpTokenType.IDENTIFIER, impl.text.textToTreeOffset(caret)) ?: return
        val targets = ArrayList<ResolveTarget<*>>()
        impl.resolve(identifier) { targets += it }
        // The current file's stubs come both from the file and from the index, so a target may be
        // found twice.
        targets.sortedBy { it.target }.map { NavigationTarget(it.fileId, it.target.coords) }.distinct().forEach { consumer(it) }
    }

    class Impl(val indexFacade: CSharpIndexFacade, text: String) : CSharpStructuredIterator(text) {
        /**
         * Declared names (under DECLARATION_ID_ROLE) are not references, as in the navigation
         * markup, and resolve to nothing.
         */
        suspend fun resolve(identifier: SyntaxNode, consumer: suspend (ResolveTarget<*>) -> Unit) {
            val name = identifier.identifierName()
            val parent = identifier.parent ?: return
            when (parent.elementType) {
                CsNode.TYPE_USAGE_ROLE -> resolveClasses(identifier, name, consumer)
                CsNode.METH_CALL_ROLE -> {
                    // Methods whose parameters take as many arguments as the call passes
                    val args = parent.firstChildOf(CsNode.ARGUMENT_LIST)?.childrenOf(CsNode.ARGUMENT)?.count() ?: 0
                    indexFacade.lookupMethods(name) { if (args in it.target.argsLo..it.target.argsHi) consumer(it) }
                }
                // A name such as `Console` in `Console.WriteLine` may be a class as well as a field
                CsNode.FIELD_USAGE_ROLE -> {
                    indexFacade.lookupFields(name, consumer)
                    resolveClasses(identifier, name, consumer)
                }
            }
        }

        /**
         * Classes visible from the identifier: those of the current namespace, of its enclosing
         * ones (down to the global namespace ""), of the namespaces named by using directives, and
         * of the namespace the identifier is qualified with. Nested classes go by their outermost
         * class, or by a `using static` of an enclosing class.
         */
        private suspend fun resolveClasses(identifier: SyntaxNode, name: String, consumer: suspend (ResolveTarget<*>) -> Unit) {
            val usings = collectUsingDirectives(identifier)
            val enclosing = generateSequence(getNamespace(identifier)) { if (it.isEmpty()) null else it.substringBeforeLast('.', "") }.toList()
            val qualifier = identifier.leftSiblings.firstOrNull { it.elementType == CsNode.TYPE_USAGE_ROLE || it.elementType == CsNode.FIELD_USAGE_ROLE }
                ?.identifierName()
            val namespaces = enclosing + usings.namespaces + enclosing.mapNotNull { ns -> qualifier?.let { if (ns.isEmpty()) it else "$ns.$it" } }
            indexFacade.lookupClasses(name) { candidate ->
                val outerClasses = generateSequence(candidate.target.outerClass) { it.outerClass }.toList()
                if ((outerClasses.lastOrNull() ?: candidate.target).namespace in namespaces || outerClasses.any { it.fqn in usings.static }) {
                    consumer(candidate)
                }
            }
        }
    }
}
