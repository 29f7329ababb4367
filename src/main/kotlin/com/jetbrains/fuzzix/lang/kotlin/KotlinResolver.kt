/*
 * Resolves the Kotlin identifier at a text offset to JVM declarations drawn from an index of file
 * stubs. resolveCursor builds a JvmIndexFacade for the file, parses the text into a FleetAst and
 * finds the IDENTIFIER token at the offset. It then passes every target that Impl.resolve yields
 * through resolveCursorTarget. Impl holds the per-file state that the resolvers share: lazily
 * collected imports and two node-keyed caches. Its class, method and field resolvers collect
 * candidates from a hint's stubs, a resolved qualifier class or an index lookup by short name.
 * They then filter the candidates by call shape (argument and type-argument counts) and by the
 * Kotlin/JVM visibility rules in classImportsAndAccessFilter and memberAccessRightsFilter.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.Declaration
import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.IndexedStubs
import com.jetbrains.fuzzix.NavigationTarget
import com.jetbrains.fuzzix.lang.FleetAst
import com.jetbrains.fuzzix.lang.children
import com.jetbrains.fuzzix.lang.childrenOf
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.firstChildOf
import com.jetbrains.fuzzix.lang.hasParent
import com.jetbrains.fuzzix.lang.jvm.JvmDeclaration
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub.ModifierFlags
import com.jetbrains.fuzzix.lang.jvm.JvmIndexFacade
import com.jetbrains.fuzzix.lang.jvm.JvmLanguage
import com.jetbrains.fuzzix.lang.jvm.JvmResolveCache
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget
import com.jetbrains.fuzzix.lang.jvm.asClass
import com.jetbrains.fuzzix.lang.jvm.asClassDeclaration
import com.jetbrains.fuzzix.lang.jvm.containingClass
import com.jetbrains.fuzzix.lang.jvm.fqn
import com.jetbrains.fuzzix.lang.jvm.nestedClasses
import com.jetbrains.fuzzix.lang.kotlin.KotlinResolveUtil.AccessorKind
import com.jetbrains.fuzzix.lang.leftSiblings
import com.jetbrains.fuzzix.lang.parent
import com.jetbrains.fuzzix.lang.parents
import com.jetbrains.fuzzix.lang.rightSiblings

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

import kotlin.jvm.internal.Ref

/**
 * Keeps only the parser factory, so each resolveCursor call gets a fresh parser and a fresh Impl,
 * and no caches or imports carry over between calls.
 */
class KotlinResolver(
    val parserFactory: () -> FleetPsiParser
) {
    /**
     * The editor offset is first mapped to a tree offset. If no IDENTIFIER sits there, the method
     * returns without emitting anything. Each target is forwarded together with resultConsumer to
     * resolveCursorTarget.
     */
    suspend fun resolveCursor(index: IndexedStubs, fileId: IndexedFileId, text: String, offset: Int, resultConsumer: suspend (NavigationTarget) -> Unit) {
        val facade = JvmIndexFacade(index, fileId)
        // The facade is initialised before Impl is built on it, so every lookup below runs against
        // an initialised index view of this file.
        facade.init()
        val impl = Impl(facade, fileId, FleetAst(text, parserFactory()))
        impl.findNodeInAst(KtTokens.IDENTIFIER, impl.text.textToTreeOffset(offset))?.let { identifier ->
            impl.resolve(identifier) { target ->
                resolveCursorTarget(target, resultConsumer)
            }
        }
    }

    /**
     * Produced by collectImports: wildcardImports holds the canonical text of the qualified part
     * of each `.*` directive, and symbolImports holds the canonical text of every other directive.
     */
    class Imports(
        val wildcardImports: List<String>,
        val symbolImports: List<String>
    )

    /**
     * One instance serves one file. The imports and both caches are filled on demand and keyed by
     * syntax nodes of this AST, so an instance should not be reused for a different text.
     */
    open class Impl(
        val jvmIndex: JvmIndexFacade,
        val fileId: IndexedFileId,
        ast: FleetAst
    ) : KotlinStructuredIterator(ast) {
        /**
         * Lazy, so the import list is walked the first time an access check needs it and the
         * result is reused for the rest of this instance.
         */
        private val imports: Imports by lazy {
            collectImports()
        }

        /**
         * Memoises resolve results per node through resolve; it is kept apart from the superclass
         * cache so the two kinds of entry never mix.
         */
        private val resolveCache = JvmResolveCache()
        private val superClassesCache = JvmResolveCache()

        /**
         * Matches each enclosing CLASS or OBJECT_DECLARATION against the stubs, outermost first.
         * The first one found is looked up among the file's top-level classes, and each later one
         * among the nested classes of the last match. For `class A { class B { <node> } }` the
         * result is [A, A.B]. Declarations with no IDENTIFIER child, such as an unnamed companion,
         * are skipped.
         */
        fun findContainerClasses(node: SyntaxNode): List<JvmResolveTarget<JvmFileStub.ClassInfo>> {
            // Enclosing class declarations, outermost first
            val clsDeclarationNodes = node.parents.filter {
                it.elementType in setOf(KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION)
            }.toList().reversed()
            if (clsDeclarationNodes.isEmpty()) {
                return emptyList()
            }
            val classes = mutableListOf<JvmResolveTarget<JvmFileStub.ClassInfo>>()
            for (declarationNode in clsDeclarationNodes) {
                declarationNode.children.firstOrNull {
                    it.elementType == KtTokens.IDENTIFIER
                }?.let { identifier ->
                    if (classes.isEmpty()) {
                        // While no class has matched yet, each level is tried against the file's
                        // top-level classes. An outer level that fails therefore lets the next one
                        // be looked up as top-level.
                        jvmIndex.currentFileStub.let { topLevelStub ->
                            topLevelStub.classes.find { it.shortName == identifier.identifierName() }?.let {
                                classes.add(JvmResolveTarget(fileId, topLevelStub, it))
                            }
                        }
                    }
                    else {
                        classes.last().let { innermostClass ->
                            innermostClass.nestedClasses().find { it.shortName == identifier.identifierName() }?.let {
                                classes.add(JvmResolveTarget(innermostClass.fileId, innermostClass.fileStub, it))
                            }
                        }
                    }
                }
            }
            return classes
        }

        /**
         * Every resolution path goes through here, so a node that is resolved again inside one
         * Impl is answered through resolveCache. The work itself is done by resolveStep.
         */
        suspend fun resolve(node: SyntaxNode, hint: Declaration? = null, consumer: suspend (JvmResolveTarget<*>) -> Unit) {
            resolveCache.withCache(node, consumer) {
                resolveStep(node, hint, it, consumer)
            }
        }

        /**
         * Computes the superclass set for the context of node once per node via superClassesCache.
         * Only class targets are kept, and an empty list is returned when the cache yields
         * nothing.
         */
        private suspend fun collectSuperclasses(node: SyntaxNode): List<JvmResolveTarget<JvmFileStub.ClassInfo>> {
            return superClassesCache.compute(node) {
                CollectSuperclasses(node, this)()
            }?.targets?.mapNotNull { it.asClass() } ?: emptyList()
        }

        /**
         * Returns true if at least one resolution of the qualifier is a class, and hands only
         * those class targets to consumer. Callers use false to fall back to unqualified lookups.
         */
        private suspend fun resolveQualifierAsClass(qualifier: SyntaxNode, consumer: suspend (JvmResolveTarget<JvmFileStub.ClassInfo>) -> Unit): Boolean {
            var resolvedAsClass = false
            resolve(qualifier) { target ->
                target.asClass()?.let {
                    resolvedAsClass = true
                    consumer(it)
                }
            }
            return resolvedAsClass
        }

        /**
         * When a qualifier is present and resolves as a class, only nested classes are searched.
         * Otherwise candidates come from the hint's class stubs or from an index lookup by short
         * name, and each one must pass the access, type-argument-count and final-supertype checks.
         */
        internal suspend fun resolveAsClassReference(
            node: SyntaxNode,
            hint: Declaration?,
            consumer: suspend (JvmResolveTarget<JvmFileStub.ClassInfo>) -> Unit,
        ) {
            // This is null when there is no JVM hint or the hint has no stubs. The code below uses
            // null to mean "search the index".
            val hintClasses: List<JvmResolveTarget<JvmFileStub.ClassInfo>>? = (hint as? JvmDeclaration)?.let { declaration ->
                declaration.stubs?.filterIsInstance<JvmFileStub.ClassInfo>()?.map { stub -> JvmResolveTarget(declaration.fileId, stub.containingFile(), stub) }
            }
            // A hint without any class stubs cannot resolve to a class
            if (hint != null && hintClasses.isNullOrEmpty()) return
            val identifier = node.children.firstOrNull { child -> child.elementType == KtTokens.IDENTIFIER } ?: return
            val qualifier = getQualifierExpression(node)
            val shortName = identifier.identifierName()
            // A nested class is found through the qualifier class's superclass chain as reported
            // by the facade, so a class declared in a base type of the qualifier is also found.
            if (qualifier != null) {
                // Look for a nested class with this name in the qualifier class or any of its superclasses
                val qualifierResolved = resolveQualifierAsClass(qualifier) { qualifierTarget ->
                    fun findNestedIn(outerClass: JvmResolveTarget<JvmFileStub.ClassInfo>): List<JvmResolveTarget<JvmFileStub.ClassInfo>> =
                        outerClass.nestedClasses()
                            .filter { nested -> nested.shortName == shortName }
                            .map { nested -> JvmResolveTarget(outerClass.fileId, outerClass.fileStub, nested) }

                    jvmIndex.forAllSuperclassesOf(qualifierTarget, true).collect { superclass ->
                        for (nestedTarget in findNestedIn(superclass)) {
                            consumer(nestedTarget)
                        }
                    }
                }
                // Once the qualifier is a class, the unqualified search is skipped even if no
                // nested class matched.
                if (qualifierResolved) return
            }
            val filteredConsumer: suspend (JvmResolveTarget<JvmFileStub.ClassInfo>) -> Unit = filteredConsumer@{ candidate ->
                if (!classImportsAndAccessFilter(node, qualifier?.identifierName(), candidate)) return@filteredConsumer
                // The arity check applies only when the reference sits directly in a USER_TYPE.
                // For `Map<String, Int>` there are two TYPE_PROJECTIONs, so only candidates with
                // exactly 2 type parameters pass. A bare `List` counts 0 and rejects generic
                // candidates.
                if (node.parent?.elementType == KtNodeTypes.USER_TYPE) {
                    // The number of type arguments must match the candidate's type parameters
                    val typeArgs = node.rightSiblings
                        .firstOrNull { sibling -> sibling.elementType == KtNodeTypes.TYPE_ARGUMENT_LIST }
                        ?.children
                        ?.count { child -> child.elementType == KtNodeTypes.TYPE_PROJECTION } ?: 0
                    if (candidate.target.typeParameters != typeArgs) return@filteredConsumer
                }
                // Final classes cannot appear as supertypes
                if (node.hasParent(KtNodeTypes.SUPER_TYPE_ENTRY)
                    && !node.hasParent(KtNodeTypes.TYPE_ARGUMENT_LIST)
                    && candidate.target.modifiers.contains(JvmFileStub.ModifierFlags.Final)
                ) return@filteredConsumer
                consumer(candidate)
            }
            // With a hint, the index is not consulted. The hint's class stubs are narrowed to the
            // short name and run through the same filter.
            if (hintClasses == null) {
                jvmIndex.lookupClasses(shortName, filteredConsumer)
            } else {
                hintClasses.filter { candidate -> candidate.target.shortName == shortName }.forEach { candidate -> filteredConsumer(candidate) }
            }
        }

        // Decides whether a class found for a reference is accessible from it.
        suspend fun classImportsAndAccessFilter(
            refNode: SyntaxNode,
            qualifier: String?,
            candidate: JvmResolveTarget<JvmFileStub.ClassInfo>
        ): Boolean {
            // A Kotlin `internal` class is accepted only when its file lies under the same root as
            // the current file.
            if (JvmFileStub.ModifierFlags.KtInternal in candidate.target.modifiers && candidate.fileId.root != fileId.root) {
                return false
            }

            // A public class that is top-level or static nested is visible through imports.
            // Because elvis binds tighter than `in`, the container checked against wildcard
            // imports is the outer class's fqn, or the package for a top-level class. For example,
            // `import a.b.*` exposes top-level `a.b.C`, and `import a.b.Outer.*` exposes static
            // `Outer.N`.
            if (JvmFileStub.ModifierFlags.Public in candidate.target.modifiers && (JvmFileStub.ModifierFlags.Static in candidate.target.modifiers || candidate.target.outerClass == null)) {
                if (candidate.containingClass()?.fqn() ?: candidate.fileStub.packageName in
                    imports.wildcardImports
                ) {
                    return true
                }
                if (candidate.fqn() in imports.symbolImports) {
                    return true
                }
            }

            // A top-level class that was not imported is visible only as `pkg.C` with a public
            // class and a qualifier equal to the package, or unqualified when it is public or
            // package-private in this file's package.
            if (candidate.target.outerClass == null) {
                if (qualifier != null) {
                    return qualifier == candidate.fileStub.packageName && JvmFileStub.ModifierFlags.Public in candidate.target.modifiers
                }

                if ((JvmFileStub.ModifierFlags.Public in candidate.target.modifiers || JvmFileStub.ModifierFlags.Package in candidate.target.modifiers) && candidate.fileStub.packageName == packageName) {
                    return true
                }

                return false
            }

            // A nested class reached through a qualifier that did not resolve as a class is never
            // accepted.
            if (qualifier != null) {
                return false
            }

            // Any nested class of any enclosing class is visible, whatever its modifiers,
            // including private ones.
            for (currentClass in findContainerClasses(refNode)) {
                if (candidate.target in currentClass.nestedClasses()) {
                    return true
                }
            }

            // Private nested classes are reachable only through the enclosing-class check above.
            if (JvmFileStub.ModifierFlags.Private in candidate.target.modifiers) {
                return false
            }

            // An inherited nested class must come from the same file as the superclass that
            // declares it. It must be public or protected, or package-private in this file's
            // package.
            for (superClass in collectSuperclasses(refNode)) {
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

        /**
         * Handles only unqualified names and returns null when the name is not in scope. A match
         * is wrapped with the current file's id and stub, because local declarations live in this
         * file.
         */
        fun resolveAsLocalDeclaration(node: SyntaxNode): JvmResolveTarget<*>? {
            assert(node.elementType == KtNodeTypes.REFERENCE_EXPRESSION)

            if (node.getQualifierExpression() != null) {
                return null
            }

            // Relies on the IDENTIFIER being a direct child of this node.
            val identifier = node.firstChildOf(KtTokens.IDENTIFIER)?.identifierName() ?: return null

            // The local scope is rebuilt on every call from this AST up to node; nothing here
            // caches it.
            val localScope = KotlinLocalScopeBuilder(
                fileId = fileId,
                ast = ast,
            ).buildTo(node)

            return localScope[identifier]?.let { obtained ->
                JvmResolveTarget(
                    fileId = fileId,
                    fileStub = jvmIndex.currentFileStub,
                    target = obtained,
                )
            }
        }

        /**
         * The node is the callee of a CALL_EXPRESSION. A class or constructor match takes
         * priority. After that come static methods of a qualifier class, and finally methods found
         * by name from the hint or the index, each filtered by call shape and access rights.
         */
        suspend fun resolveAsMethodReference(
          node: SyntaxNode,
          hint: Declaration? = null,
          consumer: suspend (JvmResolveTarget<*>) -> Unit,
        ) {
          assert(node.parent?.elementType == KtNodeTypes.CALL_EXPRESSION)

          // A hint that is not a JVM declaration cannot match anything here, so nothing is
          // emitted.
          if (hint != null && hint !is JvmDeclaration) {
            return
          }


          // The trailing lambda counts as one argument. `foo(1, 2) { }` gives 2 VALUE_ARGUMENTs
          // plus 1, so argsCount is 3.
          val argsCount: Int = (node.parent?.firstChildOf(KtNodeTypes.VALUE_ARGUMENT_LIST)?.children
                                  ?.filter { it.elementType == KtNodeTypes.VALUE_ARGUMENT }
                                  ?.count() ?: 0) +
                               (node.parent?.firstChildOf(KtNodeTypes.LAMBDA_ARGUMENT)
                                 ?.let { 1 } ?: 0)
          // This is true when any argument carries a name, as in `foo(x = 1)`. ktFeatureFilter
          // then keeps only Kotlin-declared targets.
          val hasNamedArgs = node.parent?.firstChildOf(KtNodeTypes.VALUE_ARGUMENT_LIST)?.children
                               ?.filter { it.elementType == KtNodeTypes.VALUE_ARGUMENT }
                               ?.any { it.firstChildOf(KtNodeTypes.VALUE_ARGUMENT_NAME) != null } ?: false

          // A class match takes priority. If the name resolves as a class, for example a
          // constructor-style call `Foo()`, its constructor (or the class) is emitted and method
          // resolution is skipped.
          val resolvedAsClass = Ref.BooleanRef()
          // resolvedAsClass is shared with resolveCtorTargets for each class candidate; when it
          // comes back true, method resolution is skipped.
          resolveAsClassReference(
            node,
            (hint as? JvmDeclaration)
              ?.asClassDeclaration()) { target ->
            resolveCtorTargets(resolvedAsClass, argsCount, hasNamedArgs, node, target, consumer)
          }
          if (resolvedAsClass.element) {
            return
          }

          val identifierElement = node.firstChildOf(KtTokens.IDENTIFIER) ?: return

          // resolve to method
          val methodName = identifierElement.identifierName()
          // Only the first non-trivia sibling counts. `foo<Int>()` gives 1, while `foo()` gives
          // null, which methodCommonFilter treats as "do not check type parameters".
          val typeArgsCount =
            node
              .rightSiblings
              .dropWhile { it.elementType == KtTokens.WHITE_SPACE || it.elementType in KtTokens.COMMENTS }
              .firstOrNull()
              ?.takeIf { it.elementType == KtNodeTypes.TYPE_ARGUMENT_LIST }
              ?.children
              ?.count { it.elementType == KtNodeTypes.TYPE_PROJECTION }

          // The first reference or dot-qualified expression to the left of the call is taken,
          // after trivia is filtered and the `.` or `?.` token is passed through dropIfOrEmpty. In
          // `a.foo()` that is `a`.
          val qualifierElement =
            node.parent?.leftSiblings?.filter { it.elementType !in KtTokens.WHITE_SPACE_OR_COMMENT_BIT_SET }
              ?.dropIfOrEmpty { it.elementType == KtTokens.DOT || it.elementType == KtTokens.SAFE_ACCESS }?.firstOrNull {
              it.elementType == KtNodeTypes.REFERENCE_EXPRESSION || it.elementType == KtNodeTypes.DOT_QUALIFIED_EXPRESSION
            }

          // The nullable cast cannot fail here: non-JVM hints already returned above.
          val hintMethods = (hint as JvmDeclaration?)?.let { declaration ->
            declaration.stubs?.filterIsInstance<JvmFileStub.MethodInfo>()
              ?.map { stub ->
                JvmResolveTarget(declaration.fileId, stub.containingFile(), stub)
              }
          }

          if (hint != null && hintMethods.isNullOrEmpty()) {
            return
          }

          // If no hinted method fits the argument count, type-argument count and named-argument
          // rule, nothing can match and the search stops early.
          if (hintMethods != null &&
              hintMethods.none { methodCommonFilter(argsCount, typeArgsCount, hasNamedArgs, it.target) }) {
            return
          }

          // When the qualifier is a class, only its static methods are considered. A qualifier
          // that is a value, such as a local variable, falls through to the lookup by name below.
          if (qualifierElement != null && resolveQualifierAsClass(qualifierElement) { candidate ->
              resolveStaticMethodsInClass(candidate, consumer, methodName, argsCount, typeArgsCount, hasNamedArgs, node)
            }) {
            return
          }

          if (hintMethods == null) {
            // Candidates are checked for call shape first and for access rights second.
            jvmIndex.lookupMethods(methodName) {
              if (methodCommonFilter(argsCount, typeArgsCount, hasNamedArgs, it.target)) {
                if (memberAccessRightsFilter(node, it)) {
                  consumer(it)
                }
              }
            }
          }
          else {
            // Hinted methods are narrowed to this name and pass the same two filters as index
            // results.
            for (declaration in hintMethods.filter { it.target.shortName == methodName }) {
              if (methodCommonFilter(argsCount, typeArgsCount, hasNamedArgs, declaration.target)) {
                if (memberAccessRightsFilter(node, declaration)) {
                  consumer(declaration)
                }
              }
            }
          }
        }

        // Resolves a field reference through its qualifier if present, otherwise through the
        // superclasses of the enclosing context and then the file's imports.
        suspend fun resolveAsFieldReference(
            node: SyntaxNode,
            hint: Declaration?,
            consumer: suspend (JvmResolveTarget<*>) -> Unit,
        ) {
          // Class stubs are dropped, so the hint contributes only fields and accessor methods.
          val hintTargets: List<JvmResolveTarget<JvmFileStub.JvmDeclarationStub>>? =
              (hint as? JvmDeclaration)?.let {
                it.stubs
                    ?.filterNot { stub -> stub is JvmFileStub.ClassInfo }
                    ?.map { stub ->
                      JvmResolveTarget(it.fileId, stub.containingFile(), stub)
                    }
              }
          // A JVM hint with no member stubs, or any non-JVM hint, yields nothing.
          if (hint != null && (hintTargets == null || hintTargets.isEmpty())) return
          val identifier = node.firstChildOf(KtTokens.IDENTIFIER) ?: return
          val fieldName = identifier.identifierName()
          val qualifier = getQualifierExpression(node)
          val accessorKind = KotlinResolveUtil.accessorKind(identifier)
          val accessorName = KotlinResolveUtil.accessorFunctionName(identifier, fieldName)

          if (qualifier != null) {
            val qualifierAsClass =
                resolveQualifierAsClass(qualifier) { clazz ->
                  resolveStaticMembersInClass(fieldName, node, accessorName, accessorKind, clazz, consumer)
                }
            // A qualifier that is not a class, such as an instance expression, falls back to a
            // lookup by name that is filtered only by access rights, not by imports.
            if (!qualifierAsClass) {
              lookupField(
                  hintTargets,
                  fieldName,
                  accessorName,
                  node,
                  accessorKind,
                  consumer,
              )
            }
          } else {
            // Without a qualifier, members of the classes from collectSuperclasses are emitted
            // first, then import-visible members found by name.
            for (clazz in collectSuperclasses(node)) {
              resolveInClass(fieldName, node, accessorName, accessorKind, clazz).forEach {
                consumer(it)
              }
            }
            // The import list is read again here through collectImports, separate from the lazy
            // imports property.
            val imports = collectImports()
            lookupField(
                hintTargets,
                fieldName,
                accessorName,
                node,
                accessorKind,
            ) {
              // Synthetic members are visible from the same package or through a wildcard import;
              // static members need an explicit symbol import.
              val kotlinSynthetic =
                  it.target.containingClass?.modifiers?.contains(
                      JvmFileStub.ModifierFlags.KtSynthetic
                  ) == true
              if (kotlinSynthetic) {
                // A member of a synthetic wrapper class, such as a top-level property, passes when
                // its package is this file's package or is wildcard-imported.
                if (
                    it.fileStub.packageName == packageName ||
                        imports.wildcardImports.contains(it.fileStub.packageName)
                )
                    consumer(it)
              } else if (
                  it.target.modifiers.contains(JvmFileStub.ModifierFlags.Static) ||
                      it.target.modifiers.contains(JvmFileStub.ModifierFlags.KtStatic)
              ) {
                // A static member needs an explicit symbol import of `OwnerFqn.name`, for example
                // `import a.b.C.X` for field `X` of `a.b.C`. Non-static members of ordinary
                // classes found by name are dropped in this path.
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

        /**
         * Decides member visibility from the point of view of node. The internal check comes
         * first. Members of companion objects are then judged against the companion's outer class,
         * and members of synthetic wrapper classes follow file, package and import rules. After
         * that, private, package and protected are checked in turn, and anything else is visible.
         */
        suspend fun memberAccessRightsFilter(node: SyntaxNode, candidate: JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>): Boolean
        {
          val member = candidate.target
          // A member without a containing class is always rejected.
          val candidateClass = candidate.target.containingClass ?: return false
          val candidateFileStub = candidate.fileStub
          val candidateFileId = candidate.fileId

          if (member.modifiers.contains(ModifierFlags.KtInternal) && candidate.fileId.root != this.fileId.root) return false

          // If `f` is private in A's companion, the effective class is A, so code anywhere inside
          // A may call it.
          val effectiveCandidateClass = if (candidateClass.modifiers.contains(ModifierFlags.KtCompanion))
          {
            candidateClass.outerClass ?: candidateClass
          }
          else
          {
            candidateClass
          }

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
              // The symbol import form checked here is the package plus the member's short name,
              // as in `import a.b.topFun`.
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
            // A private member is visible only when one of the enclosing classes of node is the
            // effective class itself.
            val containerClasses = this.findContainerClasses(node)
            return containerClasses.any { it.target == effectiveCandidateClass }
          }

          if (member.modifiers.contains(ModifierFlags.Package))
          {
            return candidateFileStub.packageName == this.packageName
          }

          if (member.modifiers.contains(ModifierFlags.Protected))
          {
            // A protected member is visible only when the effective class is among the caller's
            // superclasses.
            val callerSuperclasses = this.collectSuperclasses(node)
            return callerSuperclasses.any { it.target == effectiveCandidateClass }
          }

          return true
        }


        /**
         * Reads every IMPORT_DIRECTIVE of the file's IMPORT_LIST. A dot-qualified name is
         * preferred over a single reference such as `import foo`. Directives with a MUL child are
         * wildcard imports; directives with no name expression are ignored.
         */
        fun collectImports(): Imports
        {
          val wildcardImports = mutableListOf<String>()
          val symbolImports = mutableListOf<String>()

          // TODO: order multiset
          tree.firstChildOf(KtNodeTypes.IMPORT_LIST)?.childrenOf(KtNodeTypes.IMPORT_DIRECTIVE)?.forEach { import ->
            val qualifiedExpr = import.children.firstOrNull {
              it.elementType == KtNodeTypes.DOT_QUALIFIED_EXPRESSION
            } ?: import.children.firstOrNull {
              it.elementType == KtNodeTypes.REFERENCE_EXPRESSION
            }

            if (qualifiedExpr != null)
            {
              if (import.firstChildOf(KtTokens.MUL) != null)
              {
                wildcardImports.add(qualifiedExpr.canonicalText())
              }
              else
              {
                symbolImports.add(qualifiedExpr.canonicalText())
              }
            }
          }
          return Imports(wildcardImports, symbolImports)
        }

        private fun isWhitespaceOrComment(node: SyntaxNode) = node.elementType in whitespacesAndComments

        /**
         * Collects the accessible fields named [fieldName] and the matching accessors named [accessorName]
         * declared in [target] and in its companion object.
         */
        internal suspend fun resolveInClass(
            fieldName: String,
            node: SyntaxNode,
            accessorName: String,
            accessorKind: KotlinResolveUtil.AccessorKind,
            target: JvmResolveTarget<JvmFileStub.ClassInfo>,
        ): List<JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>> {
            // Direct fields of the class, matched by name and filtered for access from node.
            val fields: List<JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>> = target.target.fields
                .filter { it.shortName == fieldName }
                .map { JvmResolveTarget(target.fileId, target.fileStub, it) }
                .filter { memberAccessRightsFilter(node, it) }

            // Fields declared in the companion object
            val companionFields: List<JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>> = target.nestedClasses()
                .firstOrNull { it.modifiers.contains(JvmFileStub.ModifierFlags.KtCompanion) }
                ?.let { companionObject ->
                    companionObject.fields
                        .filter { it.shortName == fieldName }
                        .map { JvmResolveTarget(target.fileId, target.fileStub, it) }
                        .filter { memberAccessRightsFilter(node, it) }
                } ?: emptyList()

            val accessors: List<JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>> = target.target.methods
                .filter { it.shortName == accessorName }
                .map { JvmResolveTarget(target.fileId, target.fileStub, it) }
                .filter { accessorFilter(fieldName, accessorKind, it) }
                .filter { memberAccessRightsFilter(node, it) }

            // Accessors declared in the companion object
            val companionAccessors: List<JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>> = target.nestedClasses()
                .firstOrNull { it.modifiers.contains(JvmFileStub.ModifierFlags.KtCompanion) }
                ?.let { companionObject ->
                    companionObject.methods
                        .filter { it.shortName == accessorName }
                        .map { JvmResolveTarget(target.fileId, target.fileStub, it) }
                        .filter { accessorFilter(fieldName, accessorKind, it) }
                        .filter { memberAccessRightsFilter(node, it) }
                } ?: emptyList()

            // The results are ordered as the class's fields, the companion's fields, the class's
            // accessors and the companion's accessors.
            return fields + companionFields + accessors + companionAccessors
        }

        // Hands the accessible fields named fieldName and their matching accessors to the consumer,
        // taken from hintTargets when given, otherwise from the index.
        private suspend fun lookupField(
            hintTargets: List<JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>>?,
            fieldName: String,
            accessorName: String,
            node: SyntaxNode,
            accessorKind: KotlinResolveUtil.AccessorKind,
            consumer: suspend (JvmResolveTarget<out JvmFileStub.JvmDeclarationStub>) -> Unit,
        ) {
            // Hint targets are split by stub kind: fields must match fieldName, and methods must
            // match accessorName and pass accessorFilter.
            if (hintTargets != null) {
                hintTargets.filter {
                    it.target is JvmFileStub.FieldInfo && it.target.shortName == fieldName
                }.forEach {
                    if (memberAccessRightsFilter(node, it)) {
                        consumer(it)
                    }
                }
                hintTargets.filter {
                    it.target is JvmFileStub.MethodInfo && it.target.shortName == accessorName
                }.forEach {
                    // This cast holds because the filter above kept only MethodInfo targets.
                    @Suppress("unchecked_cast")
                    val candidate = it as JvmResolveTarget<JvmFileStub.MethodInfo>
                    if (accessorFilter(fieldName, accessorKind, candidate) &&
                        memberAccessRightsFilter(node, candidate)
                    ) {
                        consumer(candidate)
                    }
                }
            } else {
                // Without hints, the index is searched twice, first for fields by name and then
                // for accessor methods by accessorName.
                jvmIndex.lookupFields(fieldName) { candidate ->
                    if (memberAccessRightsFilter(node, candidate)) {
                        consumer(candidate)
                    }
                }
                jvmIndex.lookupMethods(accessorName) { candidate ->
                    if (accessorFilter(fieldName, accessorKind, candidate) &&
                        memberAccessRightsFilter(node, candidate)
                    ) {
                        consumer(candidate)
                    }
                }
            }
        }

        companion object
        {
          private fun isContainerClass(node: SyntaxNode) =
            (node.elementType == KtNodeTypes.CLASS) || (node.elementType == KtNodeTypes.OBJECT_DECLARATION)

          private fun isValueArgumentNested(node: SyntaxNode) = node.elementType == KtNodeTypes.VALUE_ARGUMENT

          private fun isValueArgument(node: SyntaxNode) = node.elementType == KtNodeTypes.VALUE_ARGUMENT

          // Named arguments exist only in Kotlin, so a call using them cannot target a method
          // declared in another JVM language.
          fun ktFeatureFilter(hasNamedArgs: Boolean, target: JvmFileStub.JvmDeclarationStub): Boolean
          {
            if (hasNamedArgs)
            {
              return target.containingFile().language == JvmLanguage.Kotlin
            }
            else
            {
              return true
            }
          }

          // Synthetic methods never match a call. With argsLo 1 and argsHi 3, an argsCount of 2
          // passes and 4 fails. A non-null typeArgsCount must equal the method's type parameter
          // count exactly.
          fun methodCommonFilter(argsCount: Int, typeArgsCount: Int?,
                                 hasNamedArgs: Boolean, methodInfo: JvmFileStub.MethodInfo): Boolean
          {
            if (!ktFeatureFilter(hasNamedArgs, methodInfo)) return false
            if (ModifierFlags.KtSynthetic in methodInfo.modifiers) return false

            if (argsCount < methodInfo.argsLo || argsCount > methodInfo.argsHi) return false

            if ((typeArgsCount != null) && (typeArgsCount != methodInfo.typeParameters))
            {
              return false
            }
            return true
          }

          // A synthetic method matches only when its ktPropertyName equals the field name. Other
          // Kotlin methods never act as accessors. A non-Kotlin method passes only for a
          // lower-case name, with no type parameters and the right arity: for a getter argsHi must
          // be 0, as in `getName()`, and for a setter it must be 1, as in `setName(String)`.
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

            return when (accessorKind)
            {
              AccessorKind.GETTER -> method.argsHi == 0
              AccessorKind.SETTER -> method.argsHi == 1
            }
          }
        }
    }
}
