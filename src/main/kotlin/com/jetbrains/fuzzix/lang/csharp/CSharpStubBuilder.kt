/*
 * Builds a stub of a C# file (its types, nested types, methods and fields, each with a source
 * position and modifier flags) from raw source text. buildStub subclasses
 * CSharpStructuredIterator, so the local functions can read its parsed `tree` and `text`. The walk
 * starts at the file-scoped namespace or the root and descends into block namespaces, appending
 * every type it finds to the shared `classes` list. Each type stub collects its supertypes, nested
 * types (recursively), methods and fields, then links them back to itself. Any declaration without
 * a visibility keyword gets a default: internal at namespace level, public inside interfaces,
 * private elsewhere.
 */
package com.jetbrains.fuzzix.lang.csharp

import com.jetbrains.fuzzix.FileStub
import com.jetbrains.fuzzix.lang.children
import com.jetbrains.fuzzix.lang.childrenOf
import com.jetbrains.fuzzix.lang.csharp.CSharpFileStub.*
import com.jetbrains.fuzzix.lang.csharp.CSharpFileStub.ModifierFlags.*
import com.jetbrains.fuzzix.lang.csharp.CSharpTokens.typeDeclarationNodes
import com.jetbrains.fuzzix.lang.elementType
import com.jetbrains.fuzzix.lang.firstChildOf
import com.jetbrains.fuzzix.lang.toPosition
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.*
import fleet.com.jetbrains.csharp.parser.CsNode.*
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import java.util.EnumSet

object CSharpStubBuilder {
    /**
     * The result is assembled from `classes`, which is only filled as a side effect of
     * processTopLevelDeclarations, so that call must come before the stub is built.
     */
    fun buildStub(rawText: String): FileStub {
        val classes = ArrayList<ClassInfo>()

        // argsLo is the number of arguments a call must supply, argsHi is the most it may supply
        // (255 when a params array ends the list), hasThis marks a `this` first parameter and
        // hasParams marks a trailing params parameter.
        class ParametersListInfo(val argsLo: Int, val argsHi: Int, val hasThis: Boolean, val hasParams: Boolean)

        // An anonymous subclass lets these functions use the iterator's `tree` and `text` and call
        // one another as members.
        val structure = object : CSharpStructuredIterator(rawText) {
            fun processTopLevelDeclarations() {
                // Only the first file-scoped namespace child is looked at; when there is none, the
                // whole tree is treated as one namespace container.
                val fileScopedNamespace = tree.firstChildOf(NAMESPACE_FILE_SCOPE_DECLARATION)
                if (fileScopedNamespace != null) {
                    processNamespaceDeclaration(fileScopedNamespace)
                }
                else {
                    processNamespaceDeclaration(tree)
                }
            }

            // Nested block namespaces are handled before this node's own types, so types of inner
            // namespaces are appended to `classes` ahead of the enclosing container's types.
            fun processNamespaceDeclaration(node: SyntaxNode) {
                node.childrenOf(NAMESPACE_BLOCK_DECLARATION).forEach { namespaceDecl ->
                    namespaceDecl.firstChildOf(BLOCK_LIST)?.let { processNamespaceDeclaration(it) }
                }
                // Namespace-level types have no enclosing type, so their default visibility is
                // Internal.
                classes.addAll(collectTypeDeclarations(getNamespace(node), node, ModifierFlags.Internal))
            }

            // Only direct children whose element type is in typeDeclarationNodes are considered,
            // and a null container (a type with no body) gives an empty list. The default is added
            // to the stub's own modifier set after the stub is built, and declarations that
            // typeDeclarationStub rejects are dropped.
            fun collectTypeDeclarations(namespace: String, container: SyntaxNode?, defaultVisibility: ModifierFlags): List<ClassInfo> =
                if (container == null) emptyList()
                else container.children.filter { it.elementType in typeDeclarationNodes }.mapNotNull {
                    typeDeclarationStub(namespace, it)?.apply {
                        if (!modifiers.hasVisibilityModifiers())
                            modifiers.add(defaultVisibility)
                    }
                }.toList()

            // Only direct keyword children are scanned, and keywords not listed here are ignored;
            // a repeated keyword collapses into one flag. A new mutable set is returned each time,
            // so callers can add derived flags to it.
            fun declaredModifiers(declNode: SyntaxNode): EnumSet<ModifierFlags> {
                val result = EnumSet.noneOf(ModifierFlags::class.java)
                for (it in declNode.children) {
                    when (it.elementType) {
                        PRIVATE_KEYWORD -> result += Private
                        PUBLIC_KEYWORD -> result += Public
                        PROTECTED_KEYWORD -> result += Protected
                        INTERNAL_KEYWORD -> result += ModifierFlags.Internal
                        OVERRIDE_KEYWORD -> result += Override
                        STATIC_KEYWORD -> result += Static
                        SEALED_KEYWORD -> result += Sealed
                    }
                }
                return result
            }

            // Used to decide whether a default visibility still has to be added.
            fun EnumSet<ModifierFlags>.hasVisibilityModifiers() = contains(Public) || contains(Protected) || contains(Private) || contains(ModifierFlags.Internal)

            // Returns null when the declaration has no DECLARATION_ID_ROLE child, and the caller
            // then skips it.
            fun typeDeclarationStub(namespace: String, typeDeclaration: SyntaxNode): ClassInfo? {
                val declarationId = typeDeclaration.firstChildOf(DECLARATION_ID_ROLE) ?: return null
                val nameAndTypeParameters = declarationId.asNameAndTypeParams()
                val block = typeDeclaration.firstChildOf(BLOCK_LIST)

                // For enums and delegates the TYPE_USAGE_ROLE children are not treated as
                // supertypes. For other types each one becomes a SupertypeInfo: a usage whose
                // type-argument list holds two type usages gets count 2, and one without a list
                // gets 0.
                val superTypes = if (typeDeclaration.elementType == ENUM_DECLARATION || typeDeclaration.elementType == DELEGATE_DECLARATION) null
                else typeDeclaration.childrenOf(TYPE_USAGE_ROLE)
                    .map {
                        val typeName = it.firstChildOf(IDENTIFIER)
                        val typeArgsCount = it.firstChildOf(GENERIC_TYPE_ARG_LIST_ROLE)?.childrenOf(TYPE_USAGE_ROLE)?.count() ?: 0
                        // A usage with no IDENTIFIER child still gets an entry, with an empty
                        // name.
                        SupertypeInfo(typeName?.identifierName() ?: "", typeArgsCount)
                    }
                    .toList()

                // This is the default visibility for members and nested types: Public inside an
                // interface, Private in every other kind of type.
                val defaultVisibility = if (typeDeclaration.elementType == INTERFACE_DECLARATION) Public else Private

                // The position points at the name identifier when there is one, and falls back to
                // the whole declaration id otherwise.
                val coords = (declarationId.firstChildOf(IDENTIFIER) ?: declarationId).toPosition(text)
                // The Interface and Enum flags come from the node kind, not from keywords, and are
                // added on top of the declared ones.
                val modifiers = declaredModifiers(typeDeclaration).apply {
                        if (typeDeclaration.elementType == INTERFACE_DECLARATION) add(Interface)
                        if (typeDeclaration.elementType == ENUM_DECLARATION) add(ModifierFlags.Enum)
                }

                return ClassInfo(
                    namespace = namespace,
                    coords = coords,
                    shortName = nameAndTypeParameters.shortName,
                    typeParameters = nameAndTypeParameters.typeParams,
                    modifiers = modifiers,
                    superTypes = superTypes ?: emptyList(),
                    nestedClasses = collectTypeDeclarations("", block, defaultVisibility),
                    methods = collectMethods(typeDeclaration, defaultVisibility),
                    fields = collectFields(typeDeclaration, defaultVisibility)
                ).also { classInfo ->
                    classInfo.nestedClasses.forEach { it.outerClass = classInfo }
                    // Nested classes, methods and fields are created before their ClassInfo
                    // exists, so their back-reference to the owner is only set after construction.
                    classInfo.methods.forEach { it.containingClass = classInfo }
                    classInfo.fields.forEach { it.containingClass = classInfo }
                }
            }

            // The result lists primary-constructor parameters first, followed by the members
            // declared in the body, sorted by source offset.
            fun collectFields(typeDeclaration: SyntaxNode, defaultVisibility: ModifierFlags): List<FieldInfo> {
                val text = this.text // the iterator's text, also inside the `run` blocks below
                // A delegate's PARENT_LIST holds its invocation parameters rather than
                // primary-constructor parameters, so delegates get none.
                val primaryCtorParams: List<FieldInfo> = (if (typeDeclaration.elementType == DELEGATE_DECLARATION) null else typeDeclaration.firstChildOf(PARENT_LIST))?.let{ parentList ->
                    parentList.childrenOf(INPLACE_RECORD_FIELD_DECLARATION, PARAMETER_DECLARATION).mapNotNull {
                        it.firstChildOf(DECLARATION_ID_ROLE)?.let { paramId ->
                            val declModifiers = EnumSet.noneOf(ModifierFlags::class.java)
                            // Record class parameters are public and read-only. Record struct
                            // parameters are public and also writable unless the struct is marked
                            // readonly, so `readonly record struct P(int X)` gives X the flags
                            // Public and Read. Parameters of any other primary constructor are
                            // private and read-only.
                            when(typeDeclaration.elementType){
                                CLASSRECORD_DECLARATION ->{
                                    declModifiers.add(Public)
                                    declModifiers.add(Read)
                                }
                                STRUCTRECORD_DECLARATION -> {
                                    declModifiers.add(Public)
                                    declModifiers.add(Read)
                                    if (typeDeclaration.firstChildOf(READONLY_KEYWORD) == null) declModifiers.add(Write)
                                }
                                else -> {
                                    declModifiers.add(Private)
                                    declModifiers.add(Read)
                                }
                            }
                            // These sets always contain a visibility flag, so the later default
                            // pass would not change them; they are not part of that pass anyway.
                            FieldInfo(paramId.toPosition(text), paramId.identifierName(), declModifiers)
                        }
                    }.toList()
                } ?: emptyList()
                // Every member kind in the body is mapped to FieldInfo entries and concatenated.
                // Declarations without an id are skipped.
                val declaredAsFields = typeDeclaration.firstChildOf(BLOCK_LIST)?.run {
                    (childrenOf(FIELD_DECLARATION).mapNotNull { fieldDecl ->
                        val field = fieldDecl.firstChildOf(DECLARATION_ID_ROLE) ?: return@mapNotNull null
                        val coords = field.toPosition(text)
                        val fieldName = field.identifierName()
                        // A plain field is always readable and is writable unless it carries the
                        // readonly keyword.
                        val fieldModifiers = declaredModifiers(fieldDecl).apply { add(Read); if (fieldDecl.firstChildOf(READONLY_KEYWORD) == null) add(Write) }
                        FieldInfo(coords, fieldName, fieldModifiers)
                    } + childrenOf(MULTIPLE_FIELDS_DECLARATION).flatMap { fieldsDeclaration ->
                        val fieldsModifiers = declaredModifiers(fieldsDeclaration).apply { add(Read); if (fieldsDeclaration.firstChildOf(READONLY_KEYWORD) == null) add(Write) }
                        fieldsDeclaration.childrenOf(FIELD_DECLARATION).mapNotNull { fieldDecl ->
                            val field = fieldDecl.firstChildOf(DECLARATION_ID_ROLE) ?: return@mapNotNull null
                            FieldInfo(field.toPosition(text), field.identifierName(), fieldsModifiers)
                        }
                    } + childrenOf(CONST_DECLARATION).mapNotNull { fieldDecl ->
                        val field = fieldDecl.firstChildOf(DECLARATION_ID_ROLE) ?: return@mapNotNull null
                        val coords = field.toPosition(text)
                        val fieldName = field.identifierName()
                        // Constants are readable and static and never get Write, whatever their
                        // keywords.
                        val fieldModifiers = declaredModifiers(fieldDecl).apply { add(Read); add(Static) }
                        FieldInfo(coords, fieldName, fieldModifiers)
                    } + childrenOf(MULTIPLE_CONST_DECLARATION).flatMap { fieldsDeclaration ->
                        val fieldsModifiers = declaredModifiers(fieldsDeclaration).apply { add(Read); add(Static) }
                        fieldsDeclaration.childrenOf(CONST_DECLARATION).mapNotNull { fieldDecl ->
                            val field = fieldDecl.firstChildOf(DECLARATION_ID_ROLE) ?: return@mapNotNull null
                            FieldInfo(field.toPosition(text), field.identifierName(), fieldsModifiers)
                        }
                    } + childrenOf(PROPERTY_DECLARATION).mapNotNull { fieldDecl ->
                        val field = fieldDecl.firstChildOf(DECLARATION_ID_ROLE) ?: return@mapNotNull null
                        // Accessors are the ACCESSOR_STATEMENT children of the property body. A
                        // property with no body block ends up with an empty list.
                        val accessors = fieldDecl.firstChildOf(BLOCK_LIST)?.run {
                            childrenOf(ACCESSOR_STATEMENT).toList()
                        } ?: emptyList()

                        val coords = field.toPosition(text)
                        val fieldName = field.identifierName()
                        // With no accessors the property is read-only. With accessors, Read needs
                        // some accessor holding `get` and Write needs some accessor holding `set`,
                        // so `{ set; }` yields Write without Read.
                        val fieldModifiers = declaredModifiers(fieldDecl).apply {
                            if (accessors.isNotEmpty()) {
                                if (accessors.any { it.firstChildOf(GET_KEYWORD) != null }) add(Read)
                            }
                            else add(Read)
                            if (accessors.any { it.firstChildOf(SET_KEYWORD) != null }) add(Write)
                        }
                        FieldInfo(coords, fieldName, fieldModifiers)
                    } + childrenOf(EVENT_DECLARATION).mapNotNull { fieldDecl ->
                        // we expose events as writeable fields
                        val field = fieldDecl.firstChildOf(DECLARATION_ID_ROLE) ?: return@mapNotNull null
                        val coords = field.toPosition(text)
                        val fieldName = field.identifierName()
                        // Events always get Read and Write on top of their declared keywords.
                        val fieldModifiers = declaredModifiers(fieldDecl).apply { add(Read); add(Write) }
                        FieldInfo(coords, fieldName, fieldModifiers)
                    } + childrenOf(ENUM_MEMBER_DECLARATION).mapNotNull { fieldDecl ->
                        val field = fieldDecl.firstChildOf(DECLARATION_ID_ROLE) ?: return@mapNotNull null
                        val coords = field.toPosition(text)
                        val fieldName = field.identifierName()
                        // Declared keywords are ignored for enum members, which always get exactly
                        // Read, Public and Static.
                        val fieldModifiers = EnumSet.of(Read, Public, Static)
                        FieldInfo(coords, fieldName, fieldModifiers)
                    }).sortedBy { it.coords.offset}.toList().apply {
                        forEach {
                            if (!it.modifiers.hasVisibilityModifiers()) it.modifiers.add(defaultVisibility)
                        }
                    }
                } ?: emptyList()
                return primaryCtorParams + declaredAsFields
            }

            // A primary constructor, if present, always comes first, followed by the body's
            // methods and constructors in source order.
            fun collectMethods(typeDeclaration: SyntaxNode, defaultVisibility: ModifierFlags): List<MethodInfo> {
                val primaryCtor = if (typeDeclaration.elementType == DELEGATE_DECLARATION) null else typeDeclaration.firstChildOf(PARENT_LIST)?.let { parentList ->
                    val parametersCount = getParametersCount(parentList)
                    // The position is that of the type's declaration id, or of the parameter list
                    // when the id is missing.
                    val coords = (typeDeclaration.firstChildOf(DECLARATION_ID_ROLE) ?: parentList).toPosition(text)
                    // A primary constructor always gets Public and Ctor, an empty name and no type
                    // parameters.
                    val modifiers = EnumSet.of(Public, Ctor)
                    MethodInfo(coords, "", 0, modifiers, parametersCount.argsLo, parametersCount.argsHi)
                }
                val declaredMethods = typeDeclaration.firstChildOf(BLOCK_LIST)?.run {
                    (childrenOf(METHOD_DECLARATION).mapNotNull {
                        methodDeclarationStub(it, defaultVisibility)
                    } + childrenOf(CTOR_DECLARATION).mapNotNull {
                        ctorDeclarationStub(it)
                    }).sortedBy { it.coords.offset }.toList()
                } ?: emptyList()
                return listOfNotNull(primaryCtor) + declaredMethods
            }

            fun methodDeclarationStub(methodDeclaration: SyntaxNode, defaultVisibility: ModifierFlags): MethodInfo? {
                val declarationId = methodDeclaration.firstChildOf(DECLARATION_ID_ROLE) ?: return null
                val nameAndTypeParameters = declarationId.asNameAndTypeParams()
                // A method counts as void when its return type usage contains the void keyword.
                val isVoid = methodDeclaration.firstChildOf(TYPE_USAGE_ROLE)?.firstChildOf(VOID_KEYWORD) != null
                val parametersCount = getParametersCount(methodDeclaration.firstChildOf(PARENT_LIST))
                val coords = (declarationId.firstChildOf(IDENTIFIER) ?: declarationId).toPosition(text)
                val modifiers = declaredModifiers(methodDeclaration).apply {
                    if (!hasVisibilityModifiers()) add(defaultVisibility)
                    if (isVoid) add(Void)
                    // A `this` first parameter marks an extension method.
                    if (parametersCount.hasThis) add(Extension)
                }

                return MethodInfo(
                    coords = coords,
                    typeParameters = nameAndTypeParameters.typeParams,
                    shortName = nameAndTypeParameters.shortName,
                    modifiers = modifiers,
                    argsLo = parametersCount.argsLo,
                    argsHi = parametersCount.argsHi,
                )
            }

            // Returns null for static constructors; the `return` inside apply exits this function.
            // Instance constructors without a visibility keyword default to Private, whatever kind
            // of type contains them.
            fun ctorDeclarationStub(ctorDeclaration: SyntaxNode): MethodInfo? {
                val name = ctorDeclaration.firstChildOf(DECLARATION_ID_ROLE)?.firstChildOf(IDENTIFIER)
                val parametersCount = getParametersCount(ctorDeclaration.firstChildOf(PARENT_LIST))
                val modifiers = declaredModifiers(ctorDeclaration).apply {
                    if (contains(Static)) {
                        return null
                    }
                    if (!hasVisibilityModifiers()) add(Private)
                    add(Ctor)
                }
                // The position falls back to the whole declaration when the name identifier is
                // missing.
                val coords = (name ?: ctorDeclaration).toPosition(text)

                return MethodInfo(
                    coords = coords,
                    typeParameters = 0,
                    shortName = "",
                    modifiers = modifiers,
                    argsLo = parametersCount.argsLo,
                    argsHi = parametersCount.argsHi,
                )
            }

            // A parameter counts as required only if it has no `this`, no default value and no
            // params modifier. For `(this string s, int a, int b = 0, params int[] r)` that gives
            // argsLo 1, hasThis true, hasParams true and argsHi 255. For `(this string s, int a)`
            // it gives argsLo 1 and argsHi 2, because the receiver still counts toward the size.
            fun getParametersCount(parenthesisList: SyntaxNode?): ParametersListInfo {
                val parameterDeclarations = parenthesisList?.childrenOf(PARAMETER_DECLARATION, INPLACE_RECORD_FIELD_DECLARATION)
                    ?.toList() ?: emptyList()
                // A null or empty parameter list yields zero for both bounds and neither flag set.
                if (parameterDeclarations.isEmpty()) {
                    return ParametersListInfo(0, 0, false, false)
                }
                val argsLo = parameterDeclarations.count { it.firstChildOf(THIS_KEYWORD) == null && it.firstChildOf(EQ) == null && it.firstChildOf(PARAMS_KEYWORD) == null }
                val hasThis = parameterDeclarations.firstOrNull()?.firstChildOf(THIS_KEYWORD) != null
                val hasParams = parameterDeclarations.lastOrNull()?.firstChildOf(PARAMS_KEYWORD) != null
                // a trailing params array takes any number of arguments
                val argsHi = if (hasParams) 255 else parameterDeclarations.size
                return ParametersListInfo(argsLo, argsHi, hasThis, hasParams)
            }
        }
        // Fills `classes` through processNamespaceDeclaration before the stub is built on the next
        // line.
        structure.processTopLevelDeclarations()
        return CSharpFileStub(classes)
    }
}
