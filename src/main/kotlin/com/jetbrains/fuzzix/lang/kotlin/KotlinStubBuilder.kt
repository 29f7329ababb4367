/*
 * Turns a Kotlin syntax tree into a JvmFileStub, using the tree and package name from
 * KotlinStructuredIterator. build gathers the file's direct children as static members. It then
 * adds a file class for any top-level functions or properties, placed after the declared classes.
 * collectMembers and classInfo call each other, and each class body is gathered into its own
 * Members under the class name, which decides topLevel and constructor names. Flag sets are new
 * EnumSets from flags or visibility, and the plus operators copy them rather than change them.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.TextPosition
import com.jetbrains.fuzzix.lang.FleetAst
import com.jetbrains.fuzzix.lang.children
import com.jetbrains.fuzzix.lang.childrenOf
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.firstChildOf
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub.ClassInfo
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub.FieldInfo
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub.MethodInfo
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub.ModifierFlags
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub.SupertypeInfo
import com.jetbrains.fuzzix.lang.jvm.JvmLanguage
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens
import java.util.EnumSet

/**
 * Builds the JVM view of a Kotlin file: its classes, interfaces, enums and objects with their
 * functions, properties and constructors, and a synthetic file class (`FooKt` for Foo.kt) holding
 * the top-level functions and properties. Declarations inside function bodies are left out.
 */
class KotlinStubBuilder {
    fun build(fileName: String, ast: FleetAst): JvmFileStub = Builder(ast).build(fileName)

    /**
     * Collects one container's nested classes, methods and fields; the file and each class body
     * get their own instance.
     */
    private class Members {
        val classes = mutableListOf<ClassInfo>()
        val methods = mutableListOf<MethodInfo>()
        val fields = mutableListOf<FieldInfo>()
    }

    private class Builder(ast: FleetAst) : KotlinStructuredIterator(ast) {
        fun build(fileName: String): JvmFileStub {
            val top = Members()
            // Top-level functions and properties are static members of the file class.
            collectMembers(tree, top, flags(ModifierFlags.Static), className = null)
            // Copied so the file class can be added without touching top.classes.
            val classes = top.classes.toMutableList()
            // A file holding only classes gets no file class.
            if (top.methods.isNotEmpty() || top.fields.isNotEmpty()) {
                // Drops the last extension and capitalizes: "foo.kt" gives "FooKt", "a.b.kt" gives
                // "A.bKt", and a name with no dot is kept whole.
                val name = fileName.substringBeforeLast('.').replaceFirstChar { it.uppercaseChar() } + "Kt"
                val modifiers = flags(ModifierFlags.Public, ModifierFlags.Final, ModifierFlags.KtSynthetic)
                // The file class sits at the file start, with no type parameters, supertypes or
                // nested classes.
                classes += ClassInfo(TextPosition.START, name, 0, modifiers, emptyList(), emptyList(), top.methods, top.fields)
            }
            return JvmFileStub(packageName, JvmLanguage.Kotlin, classes)
        }

        /**
         * Adds the declarations among the children of [container], the file or the body of class
         * [className]; [memberFlags] are added to every function and property.
         */
        private fun collectMembers(container: SyntaxNode, members: Members, memberFlags: Set<ModifierFlags>, className: String?) {
            for (node in container.children) {
                // Looked up once for every child; a function, property or enum entry without a
                // name is skipped, and children of other element types are ignored.
                val identifier = node.firstChildOf(KtTokens.IDENTIFIER)
                when (node.elementType) {
                    // Only the file level passes className null, so only classes found there count
                    // as top level; a null from classInfo drops the class.
                    KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION -> classInfo(node, topLevel = className == null)?.let { members.classes += it }
                    KtNodeTypes.FUN -> if (identifier != null) {
                        val (argsLo, argsHi) = argsRange(node)
                        // memberFlags are added to the function's own visibility, so file
                        // functions gain Static and object functions gain KtStatic.
                        members.methods += MethodInfo(identifier.toPosition(), identifier.identifierName(), typeParameters(node),
                                                      visibility(node) + memberFlags, argsLo, argsHi)
                    }
                    KtNodeTypes.PROPERTY -> if (identifier != null) {
                        members.fields += FieldInfo(identifier.toPosition(), identifier.identifierName(), visibility(node) + memberFlags)
                    }
                    KtNodeTypes.ENUM_ENTRY -> if (identifier != null) {
                        // Enum entries get fixed flags and ignore both memberFlags and their own
                        // modifiers.
                        members.fields += FieldInfo(identifier.toPosition(), identifier.identifierName(), flags(ModifierFlags.Public, ModifierFlags.Static, ModifierFlags.Final))
                    }
                    // A secondary constructor is recorded only inside a class and is named after
                    // it; it sits at its constructor keyword, or else at the node itself.
                    KtNodeTypes.SECONDARY_CONSTRUCTOR -> if (className != null) {
                        members.methods += constructor(node, node.firstChildOf(KtTokens.CONSTRUCTOR_KEYWORD) ?: node, className)
                    }
                }
            }
        }

        /**
         * Returns null when the node has no name and is not a companion.
         */
        private fun classInfo(node: SyntaxNode, topLevel: Boolean): ClassInfo? {
            val keywords = modifierKeywords(node)
            val isCompanion = KtTokens.COMPANION_KEYWORD in keywords
            val identifier = node.firstChildOf(KtTokens.IDENTIFIER)
            // An unnamed companion is called Companion and sits at its `object` keyword.
            val nameNode = identifier ?: node.firstChildOf(KtTokens.OBJECT_KEYWORD)?.takeIf { isCompanion } ?: return null
            val name = identifier?.identifierName() ?: "Companion"
            val isObject = node.elementType == KtNodeTypes.OBJECT_DECLARATION
            // visibility returns a new set on each call, so the edits below change only this
            // class's flags.
            val modifiers = visibility(node)
            // A private top-level class is package-private on the JVM.
            if (topLevel && ModifierFlags.Private in modifiers) {
                modifiers.remove(ModifierFlags.Private)
                modifiers.add(ModifierFlags.Package)
            }
            // Kotlin classes are final unless open, abstract or sealed; interfaces never are.
            if (isObject || keywords.none { it == KtTokens.OPEN_KEYWORD || it == KtTokens.ABSTRACT_KEYWORD || it == KtTokens.SEALED_KEYWORD } &&
                node.firstChildOf(KtTokens.INTERFACE_KEYWORD) == null) {
                // && binds tighter than ||, so objects are always final; `abstract class A` and
                // `interface I` get no Final, while `class B` does.
                modifiers.add(ModifierFlags.Final)
            }
            // Nested classes are static unless inner.
            if (!topLevel && KtTokens.INNER_KEYWORD !in keywords) modifiers.add(ModifierFlags.Static)
            // resolveStaticMethodsInClass finds the companion among the nested classes by this
            // flag.
            if (isCompanion) modifiers.add(ModifierFlags.KtCompanion)

            val members = Members()
            // The primary constructor sits at its constructor keyword if one is written, else at
            // the class name node, and is named after the class.
            node.firstChildOf(KtNodeTypes.PRIMARY_CONSTRUCTOR)?.let { primary ->
                members.methods += constructor(primary, primary.firstChildOf(KtTokens.CONSTRUCTOR_KEYWORD) ?: nameNode, name)
                // `val` and `var` parameters are properties of the class.
                primary.firstChildOf(KtNodeTypes.VALUE_PARAMETER_LIST)?.childrenOf(KtNodeTypes.VALUE_PARAMETER)?.forEach { parameter ->
                    val parameterName = parameter.firstChildOf(KtTokens.IDENTIFIER)
                    // Only val or var parameters become fields, taking the parameter's own
                    // visibility and no member flags; plain parameters are skipped.
                    if (parameterName != null && parameter.firstChildOf(KtTokens.VAL_KEYWORD, KtTokens.VAR_KEYWORD) != null) {
                        members.fields += FieldInfo(parameterName.toPosition(), parameterName.identifierName(), visibility(parameter))
                    }
                }
            }
            // Members of an object or a companion are reached through the class name.
            node.firstChildOf(KtNodeTypes.CLASS_BODY)?.let { body ->
                collectMembers(body, members, if (isObject) flags(ModifierFlags.KtStatic) else emptySet(), name)
            }
            return ClassInfo(nameNode.toPosition(), name, typeParameters(node), modifiers, superTypes(node),
                             members.classes, members.methods, members.fields)
        }

        /**
         * Constructors have no type parameters of their own and are marked Ctor;
         * resolveCtorTargets matches them by this flag and by argsLo..argsHi.
         */
        private fun constructor(node: SyntaxNode, nameNode: SyntaxNode, className: String): MethodInfo {
            val (argsLo, argsHi) = argsRange(node)
            return MethodInfo(nameNode.toPosition(), className, 0, visibility(node) + ModifierFlags.Ctor, argsLo, argsHi)
        }

        /**
         * Parameters without a default value are required; a vararg takes any number of arguments.
         */
        private fun argsRange(node: SyntaxNode): Pair<Int, Int> {
            val parameters = node.firstChildOf(KtNodeTypes.VALUE_PARAMETER_LIST)?.childrenOf(KtNodeTypes.VALUE_PARAMETER)?.toList().orEmpty()
            val required = parameters.count { it.firstChildOf(KtTokens.EQ) == null && KtTokens.VARARG_KEYWORD !in modifierKeywords(it) }
            val isVararg = parameters.any { KtTokens.VARARG_KEYWORD in modifierKeywords(it) }
            // For `(a: Int, b: Int = 1)` this gives 1 to 2; adding `vararg c: String` gives 1 to
            // Int.MAX_VALUE. A missing parameter list gives 0 to 0.
            return required to if (isVararg) Int.MAX_VALUE else parameters.size
        }

        private fun typeParameters(node: SyntaxNode): Int =
            node.firstChildOf(KtNodeTypes.TYPE_PARAMETER_LIST)?.childrenOf(KtNodeTypes.TYPE_PARAMETER)?.count() ?: 0

        // The last name of each supertype, `Base` for `a.b.Base<T>()`, with its type argument count
        private fun superTypes(node: SyntaxNode): List<SupertypeInfo> =
            node.firstChildOf(KtNodeTypes.SUPER_TYPE_LIST)?.children.orEmpty().mapNotNull { entry ->
                val typeReference = when (entry.elementType) {
                    // Entries without and with a constructor call, `Base` and `Base()`; any other
                    // entry kind maps to null and is dropped.
                    KtNodeTypes.SUPER_TYPE_ENTRY -> entry.firstChildOf(KtNodeTypes.TYPE_REFERENCE)
                    KtNodeTypes.SUPER_TYPE_CALL_ENTRY -> entry.firstChildOf(KtNodeTypes.CONSTRUCTOR_CALLEE)?.firstChildOf(KtNodeTypes.TYPE_REFERENCE)
                    else -> null
                }
                val userType = typeReference?.firstChildOf(KtNodeTypes.USER_TYPE) ?: return@mapNotNull null
                val name = userType.firstChildOf(KtNodeTypes.REFERENCE_EXPRESSION)?.firstChildOf(KtTokens.IDENTIFIER) ?: return@mapNotNull null
                // `Map<K, V>` gives 2; a type with no argument list gives 0.
                val typeArguments = userType.firstChildOf(KtNodeTypes.TYPE_ARGUMENT_LIST)?.childrenOf(KtNodeTypes.TYPE_PROJECTION)?.count() ?: 0
                SupertypeInfo(name.identifierName(), typeArguments)
            }.toList()

        /**
         * Element types of the modifier list's children, empty when the node has no modifier list.
         */
        private fun modifierKeywords(node: SyntaxNode): Set<IElementType> =
            node.firstChildOf(KtNodeTypes.MODIFIER_LIST)?.children.orEmpty().map { it.elementType }.toSet()

        // Public by default; `internal` stays public on the JVM, limited to its root.
        private fun visibility(node: SyntaxNode): EnumSet<ModifierFlags> {
            val keywords = modifierKeywords(node)
            // The first match wins in this order, so with several visibility keywords private
            // beats protected and protected beats internal.
            return when {
                KtTokens.PRIVATE_KEYWORD in keywords -> flags(ModifierFlags.Private)
                KtTokens.PROTECTED_KEYWORD in keywords -> flags(ModifierFlags.Protected)
                KtTokens.INTERNAL_KEYWORD in keywords -> flags(ModifierFlags.Public, ModifierFlags.KtInternal)
                else -> flags(ModifierFlags.Public)
            }
        }

        /**
         * Starts from noneOf so that a call with no flags still yields an empty mutable set.
         */
        private fun flags(vararg flags: ModifierFlags): EnumSet<ModifierFlags> =
            EnumSet.noneOf(ModifierFlags::class.java).apply { addAll(flags) }

        /**
         * Copies the receiver before adding, so sets shared with callers, such as memberFlags,
         * stay unchanged.
         */
        private operator fun EnumSet<ModifierFlags>.plus(other: Collection<ModifierFlags>): EnumSet<ModifierFlags> =
            EnumSet.copyOf(this).apply { addAll(other) }

        private operator fun EnumSet<ModifierFlags>.plus(other: ModifierFlags): EnumSet<ModifierFlags> =
            EnumSet.copyOf(this).apply { add(other) }
    }
}
