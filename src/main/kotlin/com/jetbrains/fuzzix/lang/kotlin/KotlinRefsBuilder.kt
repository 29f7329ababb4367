package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.lang.FleetAst
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.parent
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

/**
 * Collects the names of a file's reference expressions, the same identifiers find usages visits
 * (package and import directives are skipped).
 */
class KotlinRefsBuilder {
    fun build(fileId: IndexedFileId, ast: FleetAst): KotlinRefsStub {
        val names = HashSet<String>()
        object : KotlinStructuredIterator(ast) {
            override fun visitBefore(node: SyntaxNode) {
                if (node.elementType == KtTokens.IDENTIFIER && node.parent?.elementType == KtNodeTypes.REFERENCE_EXPRESSION) {
                    names += node.identifierName()
                }
            }
        }.iterate()
        return KotlinRefsStub(names)
    }
}
