package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.lang.childrenOf
import com.jetbrains.fuzzix.lang.firstChildOf
import com.jetbrains.fuzzix.lang.getChildren
import com.jetbrains.fuzzix.lang.getElementType
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub.ModifierFlags
import com.jetbrains.fuzzix.lang.jvm.JvmLanguage
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import com.jetbrains.fuzzix.lang.kotlin.KotlinResolveUtil.AccessorKind
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

class KotlinResolver
{
  class Imports(val wildcardImports: List<String>, val symbolImports: List<String>)

  open class Impl(val fileId: IndexedFileId) : KotlinStructuredIterator()
  {
    suspend fun memberAccessRightsFilter(node: SyntaxNode, candidate: JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>): Boolean
    {
      val member = candidate.target
      val candidateClass = candidate.target.containingClass ?: return false
      val candidateFileStub = candidate.fileStub
      val candidateFileId = candidate.fileId

      // Internal members are rejected when the candidate's file lies under a different root than
      // this file.
      if (member.modifiers.contains(ModifierFlags.KtInternal) && candidate.fileId.root != this.fileId.root) return false

      // A companion's members are checked against its outer class, so the outer class's own code
      // sees private companion members. A companion with no outer class is used as is.
      val effectiveCandidateClass = if (candidateClass.modifiers.contains(ModifierFlags.KtCompanion))
      {
        candidateClass.outerClass ?: candidateClass
      }
      else
      {
        candidateClass
      }

      // For members of a synthetic wrapper class, access depends only on file, package and
      // imports, not on class nesting.
      if (effectiveCandidateClass.modifiers.contains(ModifierFlags.KtSynthetic))
      {
        // !!! synthetic class (wrapper)
        if (this.fileId == candidateFileId)
        {
          // members of synthetic classes are accessible from the same file
          return true
        }
        if (member.modifiers.contains(ModifierFlags.Package) && candidateFileStub.packageName == this.packageName)
        {
          // The other file in the same package
          return true
        }
        if (member.modifiers.contains(ModifierFlags.Public))
        {
          if (candidateFileStub.packageName == this.packageName)
          {
            // The public method from other file in the same package (in the same root?)
            return true
          }
          if (this.imports.wildcardImports.contains(candidateFileStub.packageName))
          {
            // The public method but that file is imported by wildcard
            return true
          }
          // A symbol import must name the member itself, e.g. package "a.b" and member "foo" match
          // only the import "a.b.foo".
          if (this.imports.symbolImports.contains(candidate.fileStub.packageName + "." + member.shortName))
          {
            // The method is imported by name
            return true
          }
        }
        return false
      }

      if (member.modifiers.contains(ModifierFlags.Private))
      {
        val containerClasses = this.findContainerClasses(node)
        // Private members are visible only when the node is enclosed by the effective candidate
        // class.
        return containerClasses.any { it.target == effectiveCandidateClass }
      }

      if (member.modifiers.contains(ModifierFlags.Package))
      {
        return candidateFileStub.packageName == this.packageName
      }

      if (member.modifiers.contains(ModifierFlags.Protected))
      {
        val callerSuperclasses = this.collectSuperclasses(node)
        // Protected members are visible only when the effective candidate class is among the
        // caller's superclasses.
        return callerSuperclasses.any { it.target == effectiveCandidateClass }
      }

      // A member with none of the checked modifiers is treated as accessible.
      return true
    }

    /**
     * Imports are collected once per instance, on first access.
     */
    private val imports: Imports by lazy { collectImports() }

    fun collectImports(): Imports
    {
      val wildcardImports = mutableListOf<String>()
      val symbolImports = mutableListOf<String>()
      val tree = tree

      // TODO: order multiset
      firstChildOf(tree, KtNodeTypes.IMPORT_LIST)?.childrenOf(KtNodeTypes.IMPORT_DIRECTIVE)?.forEach { import ->
        val qualifiedExpr = import.children.firstOrNull {
          it.elementType == KtNodeTypes.DOT_QUALIFIED_EXPRESSION
        } ?: import.children.firstOrNull {
          it.elementType == KtNodeTypes.REFERENCE_EXPRESSION
        }

        // Directives with neither a dotted nor a plain reference are skipped.
        if (qualifiedExpr != null)
        {
          // The qualified text stops before ".*", so wildcard entries hold the package name that
          // is compared with packageName.
          if (firstChildOf(import, KtTokens.MUL) != null)
          {
            wildcardImports.add(canonicalText(qualifiedExpr))
          }
          else
          {
            symbolImports.add(canonicalText(qualifiedExpr))
          }
        }
      }
      return Imports(wildcardImports, symbolImports)
    }

    private fun isWhitespaceOrComment(it: SyntaxNode) = it.elementType in whitespacesAndComments

    companion object
    {
      private fun isContainerClass(it: SyntaxNode) =
        (it.elementType == KtNodeTypes.CLASS) || (it.elementType == KtNodeTypes.OBJECT_DECLARATION)

      private fun isValueArgumentNested(it: SyntaxNode) = it.elementType == KtNodeTypes.VALUE_ARGUMENT

      private fun isValueArgument(it: SyntaxNode) = it.elementType == KtNodeTypes.VALUE_ARGUMENT

      fun ktFeatureFilter(hasNamedArgs: Boolean, target: JvmFileStub.JvmDeclarationStub): Boolean
      {
        if (hasNamedArgs)
        {
          // Calls with named arguments can only resolve to Kotlin declarations.
          return target.containingFile().language == JvmLanguage.Kotlin
        }
        else
        {
          return true
        }
      }

      fun methodCommonFilter(argsCount: Int, typeArgsCount: Int?,
                             hasNamedArgs: Boolean, methodInfo: JvmFileStub.MethodInfo): Boolean
      {
        if (!ktFeatureFilter(hasNamedArgs, methodInfo)) return false
        if (ModifierFlags.KtSynthetic in methodInfo.modifiers) return false

        // The accepted argument count range is inclusive: argsLo 1 and argsHi 3 accept 1, 2 or 3
        // arguments.
        if (argsCount < methodInfo.argsLo || argsCount > methodInfo.argsHi) return false

        // A null typeArgsCount means no explicit type arguments, so any type parameter count
        // passes.
        if ((typeArgsCount != null) && (typeArgsCount != methodInfo.typeParameters))
        {
          return false
        }
        return true
      }

      fun accessorFilter(fieldName: String,
                         accessorKind: AccessorKind,
                         candidate: JvmResolveTarget<JvmFileStub.MethodInfo>): Boolean
      {
        val method = candidate.target

        if (ModifierFlags.KtSynthetic in method.modifiers)
        {
          return method.ktPropertyName == fieldName
        }

        if (candidate.fileStub.language == JvmLanguage.Kotlin)
        {
          // Kotlin doesn't support synthetic accessors
          return false
        }

        // fieldName must be non-empty, since first() throws on an empty string.
        if (fieldName.first().isUpperCase())
        {
          // we don't see constants
          return false
        }

        if (method.typeParameters != 0)
        {
          // accessor doesn't have type parameters
          return false
        }

        // A getter accepts no arguments and a setter at most one, judged by argsHi alone.
        return when (accessorKind)
        {
          AccessorKind.GETTER -> method.argsHi == 0
          AccessorKind.SETTER -> method.argsHi == 1
        }
      }
    }
  }
}
