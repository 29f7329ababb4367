/*
 * Finds Kotlin usages of the declaration under a caret. getDeclaration parses the text, finds the
 * identifier at the caret, and classifies it either as a file-local declaration or as a JVM
 * declaration backed by the stubs whose coordinates contain the caret. findUsagesInFile walks a
 * parse tree for reference identifiers with matching names, resolves each through KotlinResolver,
 * and keeps those whose target starts at the declaration's offset in the declaration's file.
 * findUsages wraps this in a Flow. File-scoped declarations search only their own file. Public JVM
 * declarations get candidate files from the KotlinRefsStub index, and each file is searched once
 * on a forked index.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.Declaration
import com.jetbrains.fuzzix.FindUsagesInFile
import com.jetbrains.fuzzix.IndexKey
import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.IndexedFs
import com.jetbrains.fuzzix.IndexedStubs
import com.jetbrains.fuzzix.TextPosition
import com.jetbrains.fuzzix.contents
import com.jetbrains.fuzzix.lang.FleetAst
import com.jetbrains.fuzzix.lang.children
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.hasParent
import com.jetbrains.fuzzix.lang.jvm.JvmDeclaration
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub.JvmDeclarationStub
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub.MethodInfo
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub.ModifierFlags
import com.jetbrains.fuzzix.lang.jvm.JvmIndexFacade
import com.jetbrains.fuzzix.lang.jvm.JvmLanguage
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import com.jetbrains.fuzzix.lang.parent
import com.jetbrains.fuzzix.lang.text
import com.jetbrains.fuzzix.lang.toPosition
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

/**
 * parserFactory is invoked on every parse rather than holding one parser for the provider's
 * lifetime.
 */
class KotlinFindUsagesProvider(val parserFactory: () -> FleetPsiParser) {
  fun getDeclaration(fileId: IndexedFileId, text: String, caret: Int): Declaration? {
    val ast = FleetAst(text, parserFactory())
    val structure = DeclarationStructure(ast)
    // The caret is a text offset, so it is converted to a tree offset before the identifier
    // lookup; with no identifier there, the result is null.
    val node = structure.findNodeInAst(
      KtTokens.IDENTIFIER,
      structure.text.textToTreeOffset(caret)) ?: return null
    // The local check must come first, because a local parameter or property also has a
    // VALUE_PARAMETER or PROPERTY parent and would otherwise pass isDeclaration.
    if (isLocalDeclaration(node)) {
      return KotlinLocalDeclaration(
        fileId,
        node.toPosition(structure.text),
        node.text(structure.text)
      )
    }
    if(isDeclaration(node)) {
      // Unlike the lookup above, stubs are matched against the raw caret offset. Several stubs can
      // match when their coordinate ranges nest.
      val stubs = buildList<JvmDeclarationStub> {
        val fileStub = KotlinStubBuilder().build(fileId.fileName, structure.ast)
        for (clazz in fileStub.allClasses()) {
          if (clazz.coords.contains(caret))
            add(clazz)
          for (method in clazz.methods) {
            if (method.coords.contains(caret))
              add(method)
          }
          for (field in clazz.fields) {
            if (field.coords.contains(caret))
              add(field)
          }
        }
      }
      // If no stub covers the caret, control falls through and the method returns null.
      if (stubs.isNotEmpty())
        return JvmDeclaration(
          fileId, node.toPosition(structure.text),
          node.text(structure.text),
          stubs)
    }
    return null
  }

  suspend fun findUsagesInFile(index: IndexedStubs, fileId: IndexedFileId, text: String, declaration: Declaration): List<TextPosition> {
    // For JVM declarations the names are the union over all stubs, so a Java getter getFoo also
    // searches for references named foo.
    val names : Set<String> = when (declaration) {
      is KotlinLocalDeclaration -> setOf(declaration.shortName)
      is JvmDeclaration -> declaration.stubs.flatMap { referenceNames(it) }.toSet()
      else -> emptySet()
    }
    if (names.isEmpty()) {
      return emptyList()
    }
    val jvmIndex = JvmIndexFacade(index, fileId)
    jvmIndex.init()
    val ast = FleetAst(text, parserFactory())

    // A local subclass reuses KotlinResolver.Impl's tree, visitChildren and identifierName.
    class FindUsagesImpl(jvmIndex: JvmIndexFacade,
                         fileId: IndexedFileId,
                         ast: FleetAst) : KotlinResolver.Impl(jvmIndex, fileId, ast) {
      suspend fun forEachReference(names: Collection<String>, body: suspend (SyntaxNode) -> Unit) {
        iterate(names, tree, body)
      }

      // Depth-first walk. A matching identifier under a REFERENCE_EXPRESSION is reported and its
      // subtree is not entered. Declaring identifiers have other parents and are never reported.
      // Subtrees are pruned when visitChildren returns false.
      private suspend fun iterate(names: Collection<String>, node: SyntaxNode, body: suspend (SyntaxNode) -> Unit) {
        if (node.elementType == KtTokens.IDENTIFIER) {
          if (node.parent?.elementType == KtNodeTypes.REFERENCE_EXPRESSION && node.identifierName() in names) {
            body(node)
            return
          }
        }
        if (visitChildren(node))
          for (child in node.children) {
            iterate(names, child, body)
          }
      }
    }

    val impl = FindUsagesImpl(jvmIndex, fileId, ast)
    val locations = mutableListOf<TextPosition>()
    impl.forEachReference(names) { node ->
      val targets = mutableListOf<JvmResolveTarget<*>>()
      if (declaration is KotlinLocalDeclaration) {
        // The parent is non-null here, because iterate only reports identifiers whose parent is a
        // REFERENCE_EXPRESSION.
        val localResolve = impl.resolveAsLocalDeclaration(node.parent!!)
        if (localResolve != null) {
          targets.add(localResolve)
        }
      } else {
        // The general resolver may report several targets through the callback, for example
        // overloads.
        impl.resolve(node, declaration) { target -> targets.add(target) }
      }
      // A reference counts only if one of its resolve targets starts at the same offset in the
      // same file as the declaration. Targets are matched by position, not by object identity.
      if (targets.any { it.fileId == declaration.fileId && it.target.coords.offset == declaration.coords.offset }) {
        locations.add(node.toPosition(impl.text))
      }
    }
    // Callers receive locations ordered by start offset.
    return locations.sortedBy { it.offset }
  }

  suspend fun findUsages(index: IndexedStubs, indexedFs: IndexedFs, declaration: Declaration): Flow<FindUsagesInFile> {
    // A file-scoped declaration is searched only in its own file. If the contents are missing, the
    // flow completes empty, and nothing is emitted when no usage is found.
    if (declaration.visibilityScope == Declaration.VisibilityScope.FILE) {
      // local usages only
      return flow {
        val fileText = indexedFs.contents(declaration.fileId) ?: return@flow
        val locationsInFile = findUsagesInFile(index, declaration.fileId, fileText, declaration)
        if (locationsInFile.isNotEmpty()) {
          emit(FindUsagesInFile(declaration.fileId, fileText, locationsInFile))
        }
      }
    }

    assert(declaration.visibilityScope == Declaration.VisibilityScope.PUBLIC)

    // Public declarations that are not JVM stubs yield an empty flow.
    if (declaration !is JvmDeclaration) return emptyFlow()
    return flow {
      val visited = hashSetOf<IndexedFileId>()
      val names = declaration.stubs.flatMap { referenceNames(it) }.toSet()
      for (name in names) {
        val cluster = KotlinRefsStub.cluster(name)
        // A cluster key can index files for other names, so each stub's names are rechecked. The
        // visited set skips files already searched under another name of the same declaration,
        // such as getFoo and foo.
        index.lookup<KotlinRefsStub>(cluster.index, IndexKey(cluster.key)).collect { (fileId, refsStub) ->
          if (name !in refsStub.names) return@collect
          if (!visited.add(fileId)) return@collect
          val fileText = indexedFs.contents(fileId) ?: return@collect
          // Each file gets its own fork of the index, and use closes it after that file is
          // searched.
          index.fork().use { forkedIndex ->
            val locations = findUsagesInFile(forkedIndex, fileId, fileText, declaration)
            if (locations.isNotEmpty()) emit(FindUsagesInFile(fileId, fileText, locations))
          }
        }
      }
    }
  }

  // Java getters and setters may also be referenced from Kotlin through property syntax
  private fun referenceNames(declaration: JvmDeclarationStub): Set<String> =
    if (declaration !is MethodInfo) setOf(declaration.shortName) else with(declaration) {
      // A synthetic Kotlin accessor that has a property name is referenced only by that property
      // name.
      if (ModifierFlags.KtSynthetic in modifiers && ktPropertyName != null) {
        setOf(ktPropertyName)
      }
      else if (containingFile().language == JvmLanguage.Kotlin || typeParameters != 0) {
        setOf(shortName)
      } else when {
        // Example: getFoo with argsHi 0 gives {getFoo, foo}. A method named just get decapitalizes
        // to an empty string, which is dropped, leaving {get}.
        argsHi == 0 && shortName.startsWith("get") -> {
          val decapitalized = shortName.removePrefix("get").decapitalize()
          setOfNotNull(shortName, decapitalized.ifEmpty { null })
        }
        // is-prefixed methods keep only their own name, so isReady gives {isReady}.
        argsHi == 0 && shortName.startsWith("is") -> {
          setOfNotNull(shortName)
        }
        // The setter form needs argsLo and argsHi both equal to 1, so setFoo gives {setFoo, foo}.
        argsLo == 1 && argsHi == 1 && shortName.startsWith("set") -> {
          val decapitalized = shortName.removePrefix("set").decapitalize()
          setOfNotNull(shortName, decapitalized.ifEmpty { null })
        }
        else -> {
          setOf(shortName)
        }
      }
    }

  companion object {
    /**
     * Returns true for identifiers that name destructuring entries, for-loop variables, parameters
     * of a FUN or FUNCTION_LITERAL, properties with a BLOCK ancestor, and type parameters.
     * Parameters whose list belongs to any other node fall through to false.
     */
    fun isLocalDeclaration(identifier: SyntaxNode): Boolean {
      if (identifier.parent?.elementType == KtNodeTypes.DESTRUCTURING_DECLARATION_ENTRY) {
        return true
      }
      if (identifier.parent?.elementType == KtNodeTypes.VALUE_PARAMETER
          && identifier.parent?.parent?.elementType == KtNodeTypes.FOR) {
        return true
      }
      if (identifier.parent?.elementType == KtNodeTypes.VALUE_PARAMETER
          && identifier.parent?.parent?.elementType == KtNodeTypes.VALUE_PARAMETER_LIST
          && identifier.parent?.parent?.parent?.elementType == KtNodeTypes.FUN) {
        return true
      }
      if (identifier.parent?.elementType == KtNodeTypes.VALUE_PARAMETER
          && identifier.parent?.parent?.elementType == KtNodeTypes.VALUE_PARAMETER_LIST
          && identifier.parent?.parent?.parent?.elementType == KtNodeTypes.FUNCTION_LITERAL) {
        return true
      }
      // hasParent checks ancestors rather than only the direct parent, so a val anywhere under a
      // BLOCK counts as local.
      if (identifier.parent?.elementType == KtNodeTypes.PROPERTY
          && identifier.hasParent(KtNodeTypes.BLOCK)) {
        return true
      }
      if (identifier.parent?.elementType == KtNodeTypes.TYPE_PARAMETER) {
        return true
      }
      return false
    }

    /**
     * Only the identifier's direct parent is inspected, and the node must be an IDENTIFIER token.
     */
    fun isDeclaration(identifier: SyntaxNode): Boolean {
      assert(identifier.elementType == KtTokens.IDENTIFIER)
      val parentType = identifier.parent?.elementType
      return parentType == KtNodeTypes.CLASS
        || parentType == KtNodeTypes.OBJECT_DECLARATION
        || parentType == KtNodeTypes.FUN
        || parentType == KtNodeTypes.ENUM_ENTRY
        || parentType == KtNodeTypes.VALUE_PARAMETER
        || parentType == KtNodeTypes.PROPERTY
    }
  }
}
