/*
 * Builds navigation references for a C# file by walking its syntax tree depth-first and recording
 * identifiers the index recognizes. build initializes a CSharpIndexFacade, then runs an anonymous
 * CSharpStructuredIterator whose iterate visits each node before deciding whether to descend.
 * Matches go into a local list that is returned after the walk.
 */
package com.jetbrains.fuzzix.lang.csharp

import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.IndexedStubs
import com.jetbrains.fuzzix.NavigationReference
import com.jetbrains.fuzzix.NavigationReferenceType
import com.jetbrains.fuzzix.lang.children
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.fixupRange
import com.jetbrains.fuzzix.lang.parent
import com.jetbrains.fuzzix.lang.syntaxRange

import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsNode
import fleet.com.jetbrains.lang.syntax.SyntaxNode

object CSharpNavigationMarkupBuilder {
  suspend fun build(index: IndexedStubs, fileId: IndexedFileId, text: String): List<NavigationReference> {
    val indexFacade = CSharpIndexFacade(index, fileId)
    // init is called before any contains lookup made during the walk.
    indexFacade.init()

    val references = ArrayList<NavigationReference>()
    val structure = object : CSharpStructuredIterator(text) {
      override fun visitChildren(node: SyntaxNode): Boolean {
        return when (node.elementType) {
          // Returning false prunes using lists and declaration ids, so identifiers below them are
          // never looked up.
          CsNode.USING_LIST_ROLE -> false
          CsNode.DECLARATION_ID_ROLE -> false
          else -> super.visitChildren(node)
        }
      }

      // Marks identifiers whose name is known to the index as navigation references.
      suspend fun visit(node: SyntaxNode) {
        if (node.elementType != CSharpTokenType.IDENTIFIER) return
        val name = node.identifierName()
        val parentType = node.parent?.elementType
        // Only method-call parents query method names; type usages, field usages and any other
        // parent check class or field names.
        val found = when (parentType) {
          CsNode.TYPE_USAGE_ROLE -> indexFacade.containsClass(name) || indexFacade.containsField(name)
          CsNode.METH_CALL_ROLE -> indexFacade.containsMethod(name)
          CsNode.FIELD_USAGE_ROLE -> indexFacade.containsClass(name) || indexFacade.containsField(name)
          else -> indexFacade.containsClass(name) || indexFacade.containsField(name)
        }
        if (found) {
          // The syntax range is passed through fixupRange against the file text before its start
          // and length are stored.
          val range = this.text.fixupRange(node.syntaxRange())
          references.add(NavigationReference(range.start, range.length, NavigationReferenceType.Reference))
        }
      }

      suspend fun iterate(node: SyntaxNode) {
        visit(node)
        // visit has already run, so a pruned node itself is still checked; only its descendants
        // are skipped.
        if (!visitChildren(node)) return
        for (child in node.children) {
          iterate(child)
        }
      }
    }
    structure.iterate(structure.tree)
    return references
  }
}
