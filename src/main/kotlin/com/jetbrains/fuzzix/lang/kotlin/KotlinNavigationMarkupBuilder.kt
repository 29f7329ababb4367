/*
 * Produces navigation markers for a Kotlin source text by parsing it and walking the syntax tree
 * depth-first, recording identifier ranges as references or declarations. A local-scope builder
 * receives the same enter and exit events as the structured iterator, so unqualified names can
 * match local declarations before the JVM index is consulted. The index facade is initialized
 * before the walk, because every non-local reference check queries it.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.IndexedStubs
import com.jetbrains.fuzzix.NavigationReference
import com.jetbrains.fuzzix.NavigationReferenceType
import com.jetbrains.fuzzix.lang.FleetAst
import com.jetbrains.fuzzix.lang.children
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.fixupRange
import com.jetbrains.fuzzix.lang.jvm.JvmIndexFacade
import com.jetbrains.fuzzix.lang.parent
import com.jetbrains.fuzzix.lang.syntaxRange
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

public class KotlinNavigationMarkupBuilder(public val parser: FleetPsiParser) {

  public suspend fun build(index: IndexedStubs, fileId: IndexedFileId, text: String): List<NavigationReference> {
    val jvmIndex = JvmIndexFacade(index, fileId)
    jvmIndex.init()
    val out = mutableListOf<NavigationReference>()
    val ast = FleetAst(text, parser)
    val structure = object : KotlinStructuredIterator(ast) {
      val localScope = KotlinLocalScopeBuilder(fileId, ast)
      override fun visitBefore(node: SyntaxNode) {
        // The local scope is entered before the base iterator's own bookkeeping and left after it,
        // so it brackets the base iterator's state for each node.
        localScope.visitBefore(node)
        super.visitBefore(node)
      }

      override fun visitAfter(node: SyntaxNode) {
        super.visitAfter(node)
        localScope.visitAfter(node)
      }

      suspend fun visit(node: SyntaxNode) {
        if (node.elementType == KtTokens.IDENTIFIER) {
          val identifier = node.identifierName()
          // An unqualified reference whose name is present in the local scope counts as a
          // reference without any index lookup.
          val isFromLocalScope = node.parent?.elementType == KtNodeTypes.REFERENCE_EXPRESSION && node.parent!!.getQualifierExpression() == null && localScope.get(identifier) != null
          // Inside a call, the name is checked as a class, a method, a getter name or a field;
          // elsewhere an accessor name derived from the node replaces the plain method check.
          val isReference = node.parent?.elementType == KtNodeTypes.REFERENCE_EXPRESSION && (isFromLocalScope || if (node.parent?.parent?.elementType == KtNodeTypes.CALL_EXPRESSION) {
            jvmIndex.containsClass(identifier) || jvmIndex.containsMethod(identifier) || jvmIndex.containsMethod(KotlinResolveUtil.getterFunctionName(identifier)) || jvmIndex.containsField(identifier)
          }
          else {
            jvmIndex.containsClass(identifier) || jvmIndex.containsMethod(KotlinResolveUtil.accessorFunctionName(node, identifier)) || jvmIndex.containsField(identifier)
          })
          if (isReference) {
            val range = ast.text.fixupRange(node.syntaxRange())
            out += NavigationReference(range.start, range.length, NavigationReferenceType.Reference)
          }
          // The same identifier can receive both a Reference and a Declaration entry.
          if ((KotlinFindUsagesProvider.isDeclaration(node) || KotlinFindUsagesProvider.isLocalDeclaration(node))) {
            val range = ast.text.fixupRange(node.syntaxRange())
            out += NavigationReference(range.start, range.length, NavigationReferenceType.Declaration)
          }
        }
      }

      // Depth-first walk: visits the node, then its children when allowed
      suspend fun iterate(node: SyntaxNode) {
        visitBefore(node)
        visit(node)
        if (visitChildren(node)) {
          for (child in node.children) {
            iterate(child)
          }
        }
        visitAfter(node)
      }
    }
    // Entries end up in pre-order, the order identifiers are visited.
    structure.iterate(structure.tree)

    return out
  }
}
