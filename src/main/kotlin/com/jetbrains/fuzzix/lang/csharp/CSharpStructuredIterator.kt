/*
 * Gives subclasses helpers that describe where a node sits in a C# syntax tree parsed from raw
 * text by the Fleet C# parser. getNamespace and collectUsingDirectives both walk upward from a
 * node through its ancestors and pick out namespace and file scopes. getNamespace joins the
 * namespace names it finds, and collectUsingDirectives merges the using directives declared at
 * each scope. asNameAndTypeParams reads a declaration id's short name and generic arity. The
 * helpers share no state beyond the parsed tree and need no call order.
 */
package com.jetbrains.fuzzix.lang.csharp

import com.jetbrains.fuzzix.lang.FleetAst
import com.jetbrains.fuzzix.lang.FleetAstIterator
import com.jetbrains.fuzzix.lang.childrenOf
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.firstChildOf
import com.jetbrains.fuzzix.lang.parents
import fleet.com.jetbrains.csharp.CSharpFleetParser
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsNode
import fleet.com.jetbrains.lang.syntax.SyntaxNode

/**
 * Iterator for nodes in C# files that contains helper functions to extract information
 * about surrounding AST and enclosing namespaces, classes and others
 */
abstract class CSharpStructuredIterator(rawText: String) : FleetAstIterator(FleetAst(rawText, CSharpFleetParser())) {
    /**
     * Get namespace this node belongs to
     */
    fun getNamespace(node: SyntaxNode): String {
        // The walk starts with the node itself, so a namespace declaration counts toward its own
        // result, and then goes innermost-first through the parents. For a node in `namespace A {
        // namespace B.C { } }` it collects "B.C", then "A", which is reversed and joined to
        // "A.B.C".
        return (sequenceOf(node) + node.parents).mapNotNull { parent ->
            when {
                parent.elementType == CsNode.NAMESPACE_BLOCK_DECLARATION ->
                    parent.firstChildOf(CsNode.DECLARATION_ID_ROLE)?.canonicalText()

                // File-scoped namespaces keep their id under a header child, whereas block
                // namespaces hold it directly.
                parent.elementType == CsNode.NAMESPACE_FILE_SCOPE_DECLARATION ->
                    parent.firstChildOf(CsNode.NAMESPACE_FILE_SCOPE_HEADER)
                        ?.firstChildOf(CsNode.DECLARATION_ID_ROLE)
                        ?.canonicalText()

                else -> null
            }
        }
            .toList()
            // namespaces are collected in reverse order
            .reversed()
            .joinToString(".")
    }

    class NameAndTypeParams(val shortName: String, val typeParams: Int)

    /**
     * Returns a short name of the namespace or class being declared and a number of type parameters.
     */
    fun SyntaxNode.asNameAndTypeParams(): NameAndTypeParams {
        assert(elementType == CsNode.DECLARATION_ID_ROLE)
        val name = this.firstChildOf(CSharpTokenType.IDENTIFIER)
        /**
         * Each type usage in the generic list counts as one parameter, so `Foo<T, U>` gives 2 and
         * a name without a list gives 0.
         */
        val typeParameters = firstChildOf(CsNode.GENERIC_TYPE_ARG_LIST_ROLE)
            ?.childrenOf(CsNode.TYPE_USAGE_ROLE)
            ?.count()
            ?: 0
        /**
         * A missing identifier yields an empty short name instead of failing.
         */
        return NameAndTypeParams(name?.identifierName() ?: "", typeParameters)
    }

    class Usings(val namespaces: Set<String>, val static: Set<String>, val aliases: Map<String, String>)

    /**
     * Collect all using directives declared from file scope, as well as enclosing file-scoped namespace,
     * or simple namespace.
     */
    fun collectUsingDirectives(node: SyntaxNode): Usings {
        /**
         * Only ancestors are visited, so a namespace node passed in does not contribute its own
         * usings, and scopes without a using list are dropped.
         */
        val parentUsings = node
            .parents
            .mapNotNull { parent ->
                when {
                    parent.elementType == CsNode.FILE ->
                        parent.firstChildOf(CsNode.USING_LIST_ROLE)?.populateUsingDirectivesList()

                    // Block namespaces keep their usings inside the block list child.
                    parent.elementType == CsNode.NAMESPACE_BLOCK_DECLARATION ->
                        (parent
                            .firstChildOf(CsNode.BLOCK_LIST))
                            ?.firstChildOf(CsNode.USING_LIST_ROLE)
                            ?.populateUsingDirectivesList()

                    parent.elementType == CsNode.NAMESPACE_FILE_SCOPE_DECLARATION ->
                        parent.firstChildOf(CsNode.USING_LIST_ROLE)?.populateUsingDirectivesList()

                    else -> null
                }
            }
        /**
         * Set union collapses directives repeated across scopes, and with no usings anywhere the
         * empty seed is returned.
         */
        return parentUsings.fold(Usings(emptySet(), emptySet(), emptyMap())) { acc, next ->
            Usings(acc.namespaces + next.namespaces, acc.static + next.static, acc.aliases + next.aliases)
        }
    }

    /**
     * Extract using directives list in canonical textual form
     */
    private fun SyntaxNode.populateUsingDirectivesList(): Usings {
        assert(elementType == CsNode.USING_LIST_ROLE)
        val namespaces = hashSetOf<String>()
        val static = hashSetOf<String>()
        for (usingRoot in childrenOf(CsNode.USING_DIRECTIVE)) {
            // Directives without a declaration id are skipped, and the static keyword decides
            // which set receives the name.
            usingRoot.firstChildOf(CsNode.DECLARATION_ID_ROLE)?.let { importedName ->
                if (usingRoot.firstChildOf(CSharpTokenType.STATIC_KEYWORD) != null) {
                    // Static imports
                    static.add(importedName.canonicalText())
                } else {
                    namespaces.add(importedName.canonicalText())
                }
            }
        }

        return Usings(namespaces, static, emptyMap())
    }
}
