/*
 * Gathers the class targets that a node's enclosing class and object declarations derive from,
 * plus the node's container classes, into one resolved reference. invoke walks the ancestors of
 * the nearest enclosing class body and keeps only class and object declarations. It resolves each
 * one's super type list through impl, then expands every result through the JVM index's superclass
 * flow. A hash set merges targets repeated across nesting levels.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.lang.children
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.firstChildOf
import com.jetbrains.fuzzix.lang.getParent
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import com.jetbrains.fuzzix.lang.jvm.JvmResolvedReference
import com.jetbrains.fuzzix.lang.jvm.asClass
import com.jetbrains.fuzzix.lang.parents
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import kotlinx.coroutines.flow.toList

/**
 * Collect all superclasses for syntax node
 */
internal class CollectSuperclasses(
  private val node: SyntaxNode,
  private val impl: KotlinResolver.Impl
) {

  suspend operator fun invoke(): JvmResolvedReference {
    val result = hashSetOf<JvmResolveTarget<JvmFileStub.ClassInfo>>()
    // With no enclosing class body this is null, so only the container classes are returned.
    val classDeclarationNodes = node.getParent(KtNodeTypes.CLASS_BODY)
      ?.parents
      ?.filter(::isClassOrObject)
      ?.toList()
    classDeclarationNodes.orEmpty().forEach {
      resolvedSuperclasses(impl, it).forEach {
        // The superclass flow is collected in full before the next supertype is handled.
        result.addAll(impl.jvmIndex.forAllSuperclassesOf(it).toList())
      }
    }
    // Merging into the set drops container classes that are already among the superclasses.
    return JvmResolvedReference((result + impl.findContainerClasses(node)).toList())
  }

  // Resolves the class types named in the declaration's super type list
  private suspend fun resolvedSuperclasses(impl: KotlinResolver.Impl, classDeclarationNode: SyntaxNode): List<JvmResolveTarget<JvmFileStub.ClassInfo>> {
    // A declaration with no super type list yields an empty list.
    val superTypeListNode: SyntaxNode = classDeclarationNode.firstChildOf(KtNodeTypes.SUPER_TYPE_LIST) ?: return emptyList()
    val superTypeList: List<SyntaxNode> = superTypeListNode.children.toList()
    val destination: MutableList<JvmResolveTarget<JvmFileStub.ClassInfo>> = mutableListOf()
    for (entry in superTypeList) {
      val nodeElementType = entry.elementType
      // A plain entry such as ": Foo" holds its type reference directly.
      if (nodeElementType == KtNodeTypes.SUPER_TYPE_ENTRY) {
        val type = entry.firstChildOf(KtNodeTypes.TYPE_REFERENCE)
        if (type != null) {
          val resolved = mutableListOf<JvmResolveTarget<JvmFileStub.ClassInfo>>()
          // Resolution may report non-class targets, and asClass keeps only classes.
          impl.resolve(type) { it.asClass()?.let { resolved.add(it) } }
          destination.addAll(resolved)
        }
      }
      else if (nodeElementType == KtNodeTypes.SUPER_TYPE_CALL_ENTRY) {
        val constructor = entry.firstChildOf(KtNodeTypes.CONSTRUCTOR_CALLEE)
        val type = constructor?.firstChildOf(KtNodeTypes.TYPE_REFERENCE)
        if (type != null) {
          val resolved = mutableListOf<JvmResolveTarget<JvmFileStub.ClassInfo>>()
          impl.resolve(type) { it.asClass()?.let { resolved.add(it) } }
          destination.addAll(resolved)
        }
      }
    }
    return destination.mapNotNull { it.asClass() }.toList()
  }
  private fun isClassOrObject(node: SyntaxNode) =
    node.elementType == KtNodeTypes.CLASS ||
    node.elementType == KtNodeTypes.OBJECT_DECLARATION

}
