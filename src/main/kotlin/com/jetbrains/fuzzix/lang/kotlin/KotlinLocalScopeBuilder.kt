/*
 * Collects the local names visible at a given syntax node of a Kotlin file. buildTo walks from the
 * tree root down the path to the target and pushes a Scope for each node it enters. Nodes off that
 * path are walked fully and closed. Their declarations (local properties, destructuring entries,
 * for, function and lambda parameters, type parameters) are filed into the still-open scope of the
 * node that owns them. Blocks off the path are skipped, and after the path child is entered its
 * later siblings are not visited, so only earlier, enclosing declarations remain for get to look
 * up from the innermost scope outward.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.lang.FleetAst
import com.jetbrains.fuzzix.lang.childrenOf
import com.jetbrains.fuzzix.lang.children
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.firstChildOf
import com.jetbrains.fuzzix.lang.getParent
import com.jetbrains.fuzzix.lang.hasParent
import com.jetbrains.fuzzix.lang.parent
import com.jetbrains.fuzzix.lang.parents

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

class KotlinLocalScopeBuilder(val fileId: IndexedFileId, ast: FleetAst) : KotlinStructuredIterator(ast) {
    /**
     * Stack of open scopes, one per entered node, root first; each push in visitBefore is matched
     * by a pop in visitAfter, except for nodes on the path to the target.
     */
    private val scopes: ArrayList<Scope> = ArrayList()

    /**
     * The innermost scope wins, so a lambda parameter `x` shadows a function parameter `x`;
     * returns null when no open scope declares the name.
     */
    operator fun get(name: String): KotlinLocalDeclaration? {
        scopes.asReversed().forEach { s ->
            val d = s.decl[name]
            if (d != null) {
                return d
            }
        }
        return null
    }

    override fun visitBefore(node: SyntaxNode) {
        scopes.add(Scope(node))
    }

    override fun visitAfter(node: SyntaxNode) {
        // Children were closed before this point, so the top of the stack must be this node's own
        // scope; a mismatch means a push and pop got out of step.
        val scope = scopes.removeLast()
        check(scope.node == node) { "Scope structure corrupted" }
        when (node.elementType) {
            KtNodeTypes.PROPERTY -> {
                // Only properties directly inside a BLOCK count as local; member and top-level
                // properties are ignored.
                if (node.hasParent(KtNodeTypes.BLOCK)) {
                    // property inside a local scope block
                    val scopeNode = node.parent
                    addToScope(node, scopeNode) {
                        node.firstChildOf(KtTokens.IDENTIFIER)
                    }
                }
            }
            KtNodeTypes.DESTRUCTURING_DECLARATION_ENTRY -> {
                // Matches the chain entry, destructuring, parameter, parameter list, lambda, as in
                // `{ (a, b) -> }`, so a and b belong to the lambda.
                if (
                    node.parent?.elementType == KtNodeTypes.DESTRUCTURING_DECLARATION &&
                        node.parent?.parent?.elementType == KtNodeTypes.VALUE_PARAMETER &&
                        node.parent?.parent?.parent?.elementType == KtNodeTypes.VALUE_PARAMETER_LIST &&
                        node.parent?.parent?.parent?.parent?.elementType == KtNodeTypes.FUNCTION_LITERAL
                ) {
                    // destructuring entry inside a lambda
                    val scopeNode = node.parent?.parent?.parent?.parent
                    addToScope(node, scopeNode) {
                        node.firstChildOf(KtTokens.IDENTIFIER)
                    }
                } else if (node.parent?.elementType == KtNodeTypes.DESTRUCTURING_DECLARATION) {
                    // inside a block statement
                    val scopeNode = node.parent?.parent
                    addToScope(node, scopeNode) {
                        node.firstChildOf(KtTokens.IDENTIFIER)
                    }
                }
            }
            KtNodeTypes.VALUE_PARAMETER -> {
                // For-loop variables are scoped to the FOR node, and function and lambda
                // parameters to the FUN or FUNCTION_LITERAL; any other parameter, such as a
                // constructor's, gets null and is not recorded.
                val scopeNode =
                    when {
                        node.parent?.elementType == KtNodeTypes.FOR -> node.parent
                        node.parent?.elementType == KtNodeTypes.VALUE_PARAMETER_LIST &&
                            node.parent?.parent?.elementType == KtNodeTypes.FUN ->
                            node.parent?.parent
                        node.parent?.elementType == KtNodeTypes.VALUE_PARAMETER_LIST &&
                            node.parent?.parent?.elementType == KtNodeTypes.FUNCTION_LITERAL ->
                            node.parent?.parent
                        else -> null
                    }
                addToScope(node, scopeNode) {
                    node.firstChildOf(KtTokens.IDENTIFIER)
                }
            }
            KtNodeTypes.TYPE_PARAMETER -> {
                // Registered in the parent of the type parameter list, that is, the declaration
                // that owns the list.
                val typeParameterList = node.getParent(KtNodeTypes.TYPE_PARAMETER_LIST)
                addToScope(node, typeParameterList?.parent) {
                    node.firstChildOf(KtTokens.IDENTIFIER)
                }
            }
        }
    }

    /**
     * For a FUN node, yields each value parameter that has an identifier, paired with the function
     * node; any other node, or a function with no parameter list, yields an empty sequence.
     */
    private fun findLocalDeclaration(node: SyntaxNode): Sequence<Pair<KotlinLocalDeclaration, SyntaxNode>> {
        if (node.elementType == KtNodeTypes.FUN) {
            return node.firstChildOf(KtNodeTypes.VALUE_PARAMETER_LIST)?.childrenOf(KtNodeTypes.VALUE_PARAMETER)
                ?.mapNotNull {
                    val n = it.firstChildOf(KtTokens.IDENTIFIER) ?: return@mapNotNull null
                    KotlinLocalDeclaration(fileId, n.toPosition(), n.identifierName()) to node
                } ?: emptySequence()
        }
        return emptySequence()
    }

    /**
     * The identifier is computed only once a scope node exists, and a missing name drops the
     * declaration. The scope is matched by node equality from the bottom of the stack, so
     * scopeNode must be an ancestor that is still open.
     */
    private fun addToScope(node: SyntaxNode, scopeNode: SyntaxNode?, identifier: () -> SyntaxNode?) {
        if (scopeNode == null) return
        val n = identifier() ?: return
        scopes.first { it.node == scopeNode }.addDeclaration(KotlinLocalDeclaration(fileId, n.toPosition(), n.identifierName()))
    }

    /**
     * Blocks are entered only when they lie on the path to the target, so declarations in sibling
     * or nested blocks stay out of scope.
     */
    private fun visitForLocalContext(node: SyntaxNode) = node.elementType != KtNodeTypes.BLOCK

    private fun builder(parents: Set<SyntaxNode>, node: SyntaxNode) {
        visitBefore(node)
        if (visitChildren(node)) {
            for (child in node.children) {
                // Example: in `fun f(a: Int) { val b = 1; target; val c = 2 }`, parameter a and
                // property b are closed into open scopes, while c is never reached because the
                // loop returns after the path child.
                if (child in parents || visitForLocalContext(child)) {
                    builder(parents, child)
                    // scopes on the path to the target are left open
                    if (child in parents) {
                        return
                    }
                }
            }
        }
        // Reached for nodes off the path and for the target itself, so the target's own scope is
        // closed too.
        visitAfter(node)
    }

    fun buildTo(target: SyntaxNode): KotlinLocalScopeBuilder {
        // The set holds the target and all its ancestors. The walk starts at the tree root, and
        // the method returns this so get can follow.
        builder((sequenceOf(target) + target.parents).toSet(), tree)
        return this
    }

    private class Scope(val node: SyntaxNode) {
        val decl: HashMap<String, KotlinLocalDeclaration> = HashMap()

        fun addDeclaration(d: KotlinLocalDeclaration) {
            // Keyed by short name, so a later declaration of the same name in one scope replaces
            // the earlier one.
            decl[d.shortName] = d
        }
    }
}
