package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.Declaration
import com.jetbrains.fuzzix.lang.children
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.firstChildOf
import com.jetbrains.fuzzix.lang.leftSiblings
import com.jetbrains.fuzzix.lang.parent
import com.jetbrains.fuzzix.lang.rightSiblings
import com.jetbrains.fuzzix.lang.jvm.JvmDeclaration
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmIndexFacade
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import com.jetbrains.fuzzix.lang.jvm.asClassDeclaration
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens
import kotlin.jvm.internal.Ref

class KotlinResolver {

  open class Impl(private val jvmIndex: JvmIndexFacade) : KotlinStructuredIterator() {

    suspend fun resolveAsMethodReference(
      node: SyntaxNode,
      hint: Declaration? = null,
      consumer: suspend (JvmResolveTarget<*>) -> Unit,
    ) {
      // Arguments are read from the parent call, not from this node.
      assert(node.parent?.elementType == KtNodeTypes.CALL_EXPRESSION)

      if (hint != null && hint !is JvmDeclaration) {
        return
      }


      // Value arguments plus one for a trailing lambda, so `f(a, b) { }` gives 3.
      val argsCount: Int = (node.parent?.firstChildOf(KtNodeTypes.VALUE_ARGUMENT_LIST)?.children
                              ?.filter { it.elementType == KtNodeTypes.VALUE_ARGUMENT }
                              ?.count() ?: 0) +
                           (node.parent?.firstChildOf(KtNodeTypes.LAMBDA_ARGUMENT)
                             ?.let { 1 } ?: 0)
      val hasNamedArgs = node.parent?.firstChildOf(KtNodeTypes.VALUE_ARGUMENT_LIST)?.children
                           ?.filter { it.elementType == KtNodeTypes.VALUE_ARGUMENT }
                           ?.any { it.firstChildOf(KtNodeTypes.VALUE_ARGUMENT_NAME) != null } ?: false

      // A class match takes priority. If any class target is emitted, for example a
      // constructor-style call `Foo()`, method resolution is skipped.
      val klassResolved = Ref.BooleanRef()
      resolveAsClassReference(
        node,
        (hint as? JvmDeclaration)
          ?.let { it.asClassDeclaration() }) { target ->
        klassResolved.element = true
        consumer(target)
      }
      if (klassResolved.element) {
        return
      }

      val identifierElement = node.firstChildOf(KtTokens.IDENTIFIER) ?: return

      // resolve to method
      val methodName = identifierName(identifierElement)
      // Stays null when no type argument list follows the callee (whitespace and comments are
      // skipped), while `f<A, B>()` gives 2.
      val typeArgsCount =
        node
          .rightSiblings
          .dropWhile { it.elementType == KtTokens.WHITE_SPACE || it.elementType in KtTokens.COMMENTS }
          .firstOrNull()
          ?.takeIf { it.elementType == KtNodeTypes.TYPE_ARGUMENT_LIST }
          ?.children
          ?.count { it.elementType == KtNodeTypes.TYPE_PROJECTION }

      val qualiferElement =
        node.parent?.leftSiblings?.firstOrNull {
          it.elementType == KtNodeTypes.REFERENCE_EXPRESSION || it.elementType == KtNodeTypes.DOT_QUALIFIED_EXPRESSION
        }

      val expectedMethods = (hint as JvmDeclaration?)?.let { declaration ->
        declaration.stubs?.filterIsInstance<JvmFileStub.MethodInfo>()
          ?.map { stub ->
            JvmResolveTarget(declaration.fileId, stub.containingFile(), stub as JvmFileStub.JvmDeclarationStub)
          }
      }

      // A hint without method stubs cannot match any method, so nothing is resolved.
      if (hint != null && expectedMethods.isNullOrEmpty()) {
        return
      }

      // Stops early when no hinted method fits the argument count, type-argument count or
      // named-argument use.
      if (expectedMethods != null &&
          expectedMethods.none { methodCommonFilter(argsCount, typeArgsCount, hasNamedArgs, it.target as JvmFileStub.MethodInfo) }) {
        return
      }

      // When this returns true, the index-wide lookup below is skipped even if no member passed
      // the filters.
      if (qualiferElement != null && resolveQualifierAsClass(qualiferElement) { candidate ->
          val method = candidate.target as JvmFileStub.MethodInfo
          if (method.shortName == methodName &&
              methodCommonFilter(argsCount, typeArgsCount, hasNamedArgs, method) &&
              memberAccessRightsFilter(node, candidate)) {
            consumer(candidate)
          }
        }) {
        return
      }

      if (expectedMethods == null) {
        jvmIndex.lookupMethods(methodName) {
          if (methodCommonFilter(argsCount, typeArgsCount, hasNamedArgs, it.target as JvmFileStub.MethodInfo)) {
            if (memberAccessRightsFilter(node, it)) {
              consumer(it)
            }
          }
        }
      }
      else {
        // With a hint, only its stubs with the same short name are candidates and the index is not
        // consulted.
        for (declaration in expectedMethods.filter { (it.target as JvmFileStub.MethodInfo).shortName == methodName }) {
          if (methodCommonFilter(argsCount, typeArgsCount, hasNamedArgs, declaration.target as JvmFileStub.MethodInfo)) {
            if (memberAccessRightsFilter(node, declaration)) {
              consumer(declaration)
            }
          }
        }
      }
    }

  }
}
