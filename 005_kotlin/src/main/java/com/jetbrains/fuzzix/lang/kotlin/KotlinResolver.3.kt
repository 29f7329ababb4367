package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.lang.firstChildOf
import com.jetbrains.fuzzix.lang.getElementType
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmIndexFacade
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import com.jetbrains.fuzzix.lang.jvm.containingClass
import com.jetbrains.fuzzix.lang.jvm.fqn
import com.jetbrains.fuzzix.lang.jvm.nestedClasses
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

class KotlinResolver {

    open class Impl(
        private val jvmIndex: JvmIndexFacade,
        val fileId: IndexedFileId,
        ast: AbstractSyntaxTree,
    ) : KotlinStructuredIterator(ast) {

        // Decides whether a class found for a reference is accessible from it.
        suspend fun classImportsAndAccessFilter(
            refNode: SyntaxNode,
            qualifier: String?,
            candidate: JvmResolveTarget<JvmFileStub.ClassInfo>
        ): Boolean {
            // Internal classes from another root are rejected before imports are considered, so an
            // import cannot expose them.
            if (JvmFileStub.ModifierFlags.KtInternal in candidate.target.modifiers && candidate.fileId.root != fileId.root) {
                return false
            }

            if (JvmFileStub.ModifierFlags.Public in candidate.target.modifiers && (JvmFileStub.ModifierFlags.Static in candidate.target.modifiers || candidate.target.outerClass == null)) {
                // Elvis binds tighter than `in`, so a nested class is checked against wildcard
                // imports of its outer class's name, and a top-level class against its package.
                if (candidate.containingClass()?.fqn() ?: candidate.fileStub.packageName in
                    imports.wildcardImports
                ) {
                    return true
                }
                if (candidate.fqn() in imports.symbolImports) {
                    return true
                }
            }

            if (candidate.target.outerClass == null) {
                if (qualifier != null) {
                    // A qualified top-level class matches only when the qualifier equals its
                    // package exactly.
                    return qualifier == candidate.fileStub.packageName && JvmFileStub.ModifierFlags.Public in candidate.target.modifiers
                }

                if ((JvmFileStub.ModifierFlags.Public in candidate.target.modifiers || JvmFileStub.ModifierFlags.Package in candidate.target.modifiers) && candidate.fileStub.packageName == packageName) {
                    return true
                }

                return false
            }

            // Qualified references to nested classes are never accepted from here on.
            if (qualifier != null) {
                return false
            }

            // A nested class of any enclosing class is accessible whatever its modifiers, so this
            // check runs before private classes are rejected.
            for (currentClass in findContainerClasses(refNode)) {
                if (candidate.target in currentClass.nestedClasses()) {
                    return true
                }
            }

            if (JvmFileStub.ModifierFlags.Private in candidate.target.modifiers) {
                return false
            }

            for (superClass in collectSuperclasses(refNode)) {
                // A class nested in a superclass counts only when both come from the same file.
                if (superClass.fileId == candidate.fileId && candidate.target in superClass.nestedClasses()
                ) {
                    if (JvmFileStub.ModifierFlags.Public in candidate.target.modifiers || JvmFileStub.ModifierFlags.Protected in candidate.target.modifiers) {
                        return true
                    }

                    if (JvmFileStub.ModifierFlags.Package in candidate.target.modifiers && candidate.fileStub.packageName == packageName) {
                        return true
                    }
                }
            }

            return false
        }

        fun resolveAsLocalDeclaration(node: SyntaxNode): JvmResolveTarget<*>? {
            assert(node.getElementType() == KtNodeTypes.REFERENCE_EXPRESSION)

            // A qualified reference cannot name a local declaration.
            if (node.getQualifierExpression() != null) {
                return null
            }

            // Relies on the IDENTIFIER being a direct child of this node.
            val identifier = node.firstChildOf(KtTokens.IDENTIFIER)?.identifierName() ?: return null

            val localScope = KotlinLocalScopeBuilder(
                searchDomain = fileId,
                ast = ast,
            ).buildTo(node)

            // A local declaration always lives in the current file, so the current file stub is
            // used.
            return localScope[identifier]?.let { obtained ->
                JvmResolveTarget(
                    fileId = fileId,
                    vfsFileStub = jvmIndex.getCurrentFileStub(),
                    target = obtained,
                )
            }
        }
    }
}
