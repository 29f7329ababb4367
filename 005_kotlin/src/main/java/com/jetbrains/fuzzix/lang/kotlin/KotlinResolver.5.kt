package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.Declaration
import com.jetbrains.fuzzix.lang.firstChildOf
import com.jetbrains.fuzzix.lang.jvm.JvmDeclaration
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import com.jetbrains.fuzzix.lang.jvm.containingClass
import com.jetbrains.fuzzix.lang.jvm.fqn
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.lexer.KtTokens

object KotlinResolver {
  class Imports(
      val wildcardImports: List<String>,
      val symbolImports: List<String>,
  )

  open class Impl(
      private val intellijResolver: IntellijKotlinResolver,
  ) : KotlinStructuredIterator() {
    // Resolves a field reference through its qualifier if present, otherwise through the
    // superclasses of the enclosing context and then the file's imports.
    suspend fun resolveAsFieldReference(
        node: SyntaxNode,
        hint: Declaration?,
        consumer: suspend (JvmResolveTarget<*>) -> Unit,
    ) {
      // Class stubs are dropped because a field reference can only target a member. Null means no
      // usable hint.
      val javaHintTargets: List<JvmResolveTarget<JvmFileStub.JvmDeclarationStub>>? =
          (hint as? JvmDeclaration)?.let {
            it.stubs
                ?.filterNot { stub -> stub is JvmFileStub.ClassInfo }
                ?.map { stub ->
                  JvmResolveTarget(it.fileId, stub.containingFile(), stub)
                }
          }
      // A hint that is not a JvmDeclaration, or whose stubs are all classes, leaves nothing a
      // field could match, so resolution stops before reading the node.
      if (hint != null && (javaHintTargets == null || javaHintTargets.isEmpty())) return
      val identifier = node.firstChildOf(KtTokens.IDENTIFIER) ?: return
      val fieldName = identifierName(identifier)
      val qualifier = getQualifierExpression(node)
      val fieldKind = KotlinResolveUtil.accessorKind(identifier)
      val expectedPsiFunctionName = KotlinResolveUtil.accessorFunctionName(identifier, fieldName)

      if (qualifier != null) {
        val qualifierAsClass =
            resolveQualifierAsClass(qualifier) { clazz ->
              resolveInClass(fieldName, this, node, expectedPsiFunctionName, fieldKind, clazz)
                  .forEach { consumer(it) }
            }
        // Members of a qualifier that names a class were already reported by the callback. Other
        // qualifiers fall back to the hint-driven lookup.
        if (!qualifierAsClass) {
          lookupField(
              javaHintTargets,
              this,
              fieldName,
              expectedPsiFunctionName,
              node,
              fieldKind,
              consumer,
          )
        }
      } else {
        // Inherited members are reported before imported ones.
        for (clazz in collectSuperclasses(node)) {
          resolveInClass(fieldName, this, node, expectedPsiFunctionName, fieldKind, clazz).forEach {
            consumer(it)
          }
        }
        // Collected once, rather than for each candidate in the callback below.
        val imports = collectImports()
        lookupField(
            javaHintTargets,
            this,
            fieldName,
            expectedPsiFunctionName,
            node,
            fieldKind,
        ) { it ->
          // Synthetic members are visible from the same package or through a wildcard import;
          // static members need an explicit symbol import.
          val kotlinSynthetic =
              it.target.containingClass?.modifiers?.contains(
                  JvmFileStub.ModifierFlags.KtSynthetic
              ) == true
          // Candidates that are neither synthetic nor static are never reported here.
          if (kotlinSynthetic) {
            if (
                it.fileStub.packageName == packageName ||
                    imports.wildcardImports.contains(it.fileStub.packageName)
            )
                consumer(it)
          } else if (
              it.target.modifiers.contains(JvmFileStub.ModifierFlags.Static) ||
                  it.target.modifiers.contains(JvmFileStub.ModifierFlags.KtStatic)
          ) {
            // The import must name the fully qualified class followed by this field name.
            if (
                imports.symbolImports.contains(
                    "${it.containingClass()?.fqn()}.${fieldName}"
                )
            )
                consumer(it)
          }
        }
      }
    }
  }
}
