// Stand-in for the editor's C# parser (not served by any registry): parses with tree-sitter's C#
// grammar and rebuilds its tree in the shapes fuzzix's C# part walks. Declarations hold their
// modifier keywords, their name (with type parameters) under DECLARATION_ID_ROLE, parameters under
// PARENT_LIST, base types as TYPE_USAGE_ROLE children and members under BLOCK_LIST; identifiers
// sit under TYPE_USAGE_ROLE, METH_CALL_ROLE or FIELD_USAGE_ROLE by their role, and a call is a
// METH_CALL_ROLE holding its qualifier, its name and an ARGUMENT_LIST of ARGUMENTs.
package fleet.com.jetbrains.csharp

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsNode
import fleet.com.jetbrains.lang.parsing.builder.TreeSitterTree
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import org.treesitter.TSTreeCursor
import org.treesitter.TreeSitterCSharp

class CSharpFleetParser : FleetPsiParser {
    override val whitespaces: TokenSet get() = CSharpTokenType.WHITESPACES
    override val comments: TokenSet get() = CSharpTokenType.COMMENTS

    override fun parse(text: CharSequence): SyntaxNode = TreeSitterTree(TreeSitterCSharp(), text).run { file(read(TSTreeCursor(root))) }
}

// A tree-sitter node read once (every read from tree-sitter is a native call): its type, its field
// name in its parent, its character offsets and its children
private data class Ts(val type: String, val isNamed: Boolean, val isError: Boolean, val field: String?, val start: Int, val end: Int, val children: List<Ts>)

private fun TreeSitterTree.read(cursor: TSTreeCursor): Ts {
    val node = cursor.currentNode()
    val field = cursor.currentFieldName()
    val children = ArrayList<Ts>()
    if (cursor.gotoFirstChild()) {
        do children += read(cursor) while (cursor.gotoNextSibling())
        cursor.gotoParent()
    }
    return Ts(node.type, node.isNamed, node.isError, field, node.start, node.end, children)
}

private val typeKinds = setOf(
    "identifier", "generic_name", "qualified_name", "alias_qualified_name", "predefined_type", "implicit_type",
    "array_type", "nullable_type", "pointer_type", "ref_type", "scoped_type", "tuple_type", "function_pointer_type",
)

// Nodes whose unfielded names are types
private val typeOwners = setOf("base_list", "explicit_interface_specifier", "type_parameter_constraints_clause")

private val preprocSections = setOf("preproc_if", "preproc_elif", "preproc_else")

private val keywords = mapOf(
    "public" to CSharpTokenType.PUBLIC_KEYWORD, "private" to CSharpTokenType.PRIVATE_KEYWORD,
    "protected" to CSharpTokenType.PROTECTED_KEYWORD, "internal" to CSharpTokenType.INTERNAL_KEYWORD,
    "override" to CSharpTokenType.OVERRIDE_KEYWORD, "static" to CSharpTokenType.STATIC_KEYWORD,
    "sealed" to CSharpTokenType.SEALED_KEYWORD, "readonly" to CSharpTokenType.READONLY_KEYWORD,
    "this" to CSharpTokenType.THIS_KEYWORD, "params" to CSharpTokenType.PARAMS_KEYWORD,
    "get" to CSharpTokenType.GET_KEYWORD, "set" to CSharpTokenType.SET_KEYWORD,
    "void" to CSharpTokenType.VOID_KEYWORD, "=" to CSharpTokenType.EQ,
)

// Children; the contents of ERROR nodes and of #if sections take their place
private fun Ts.kids(): List<Ts> = children.flatMap { child ->
    when {
        child.isError && child.children.isNotEmpty() -> child.kids()
        child.type in preprocSections -> child.kids().map { if (it.field == "condition") it.copy(field = "preproc") else it }
        else -> listOf(child)
    }
}

private fun TreeSitterTree.text(n: Ts): String = text.subSequence(n.start, n.end).toString()

private fun TreeSitterTree.leaf(n: Ts): SyntaxNode {
    val type = when {
        n.type == "identifier" -> CSharpTokenType.IDENTIFIER
        n.type == "comment" -> if (text(n).startsWith("/*")) CSharpTokenType.BLOCK_COMMENT else CSharpTokenType.LINE_COMMENT
        !n.isNamed || n.type == "modifier" || n.type == "predefined_type" -> keywords[text(n)] ?: CSharpTokenType.TOKEN
        else -> CSharpTokenType.TOKEN
    }
    return leaf(type, n.start, n.end)
}

private fun TreeSitterTree.leaves(n: Ts): List<SyntaxNode> =
    if (n.children.isEmpty()) listOf(leaf(n)) else n.kids().flatMap { leaves(it) }

private fun TreeSitterTree.composite(type: IElementType, n: Ts, children: List<SyntaxNode>): SyntaxNode =
    node(type, n.start, n.end, children, CSharpTokenType.WHITE_SPACE)

private fun TreeSitterTree.composite(type: IElementType, children: List<SyntaxNode>): SyntaxNode =
    node(type, children.minOf { it.startOffset }.toInt(), children.maxOf { it.endOffset }.toInt(), children, CSharpTokenType.WHITE_SPACE)

private fun TreeSitterTree.file(root: Ts): SyntaxNode {
    val kids = root.kids()
    val at = kids.indexOfFirst { it.type == "file_scoped_namespace_declaration" }
    val children = if (at < 0) members(kids, root.type)
    else members(kids.take(at), root.type) + fileScopedNamespace(kids[at], kids.drop(at + 1))
    return node(CsNode.FILE, 0, text.length, children, CSharpTokenType.WHITE_SPACE)
}

// The declarations after `namespace N;` belong to it
private fun TreeSitterTree.fileScopedNamespace(n: Ts, rest: List<Ts>): SyntaxNode {
    val kids = n.kids()
    val headerEnd = kids.indexOfFirst { it.type == ";" }.let { if (it < 0) kids.lastIndex else it }
    val header = kids.take(headerEnd + 1).flatMap { if (it.field == "name") listOf(qualifiedId(it)) else child(it, n.type) }
    return composite(CsNode.NAMESPACE_FILE_SCOPE_DECLARATION,
        listOf(composite(CsNode.NAMESPACE_FILE_SCOPE_HEADER, header)) + members(kids.drop(headerEnd + 1) + rest, n.type))
}

// Members of a file, namespace or body; the leading run of using directives (with the comments and
// `#if` lines among them) is gathered into a USING_LIST_ROLE
private fun TreeSitterTree.members(kids: List<Ts>, owner: String): List<SyntaxNode> {
    val nodes = kids.flatMap { child(it, owner) }
    val first = nodes.indexOfFirst { it.type == CsNode.USING_DIRECTIVE }
    if (first < 0) return nodes
    val run = nodes.drop(first).takeWhile { it.type == CsNode.USING_DIRECTIVE || it.firstChild() == null }
    val last = first + run.indexOfLast { it.type == CsNode.USING_DIRECTIVE }
    return nodes.take(first) + composite(CsNode.USING_LIST_ROLE, nodes.subList(first, last + 1)) + nodes.drop(last + 1)
}

// A namespace name, its identifiers and dots straight under DECLARATION_ID_ROLE
private fun TreeSitterTree.qualifiedId(n: Ts): SyntaxNode = composite(CsNode.DECLARATION_ID_ROLE, n, leaves(n))

// A child by its role in its parent: types under TYPE_USAGE_ROLE, declared names under
// DECLARATION_ID_ROLE, other names (by `convert`) under FIELD_USAGE_ROLE
private fun TreeSitterTree.child(n: Ts, owner: String): List<SyntaxNode> = when {
    n.field == "preproc" -> listOf(leaf(CSharpTokenType.TOKEN, n.start, n.end))
    n.type in typeKinds && (n.field == "type" || n.field == "returns" || owner in typeOwners ||
        owner == "attribute" && n.field == "name" || owner == "as_expression" && n.field == "right") -> listOf(type(n))
    n.type == "identifier" && (n.field == "name" || owner == "foreach_statement" && n.field == "left") ->
        listOf(composite(CsNode.DECLARATION_ID_ROLE, n, listOf(leaf(n))))
    else -> convert(n)
}

private fun TreeSitterTree.convert(n: Ts): List<SyntaxNode> = when (n.type) {
    "namespace_declaration" -> listOf(composite(CsNode.NAMESPACE_BLOCK_DECLARATION, n,
        n.kids().flatMap { if (it.field == "name") listOf(qualifiedId(it)) else child(it, n.type) }))
    "using_directive" -> {
        // an alias (`using A = B;`) names no namespace, so it gets no DECLARATION_ID_ROLE
        val alias = n.kids().any { it.field == "name" }
        listOf(composite(CsNode.USING_DIRECTIVE, n, n.kids().flatMap {
            if (!alias && it.isNamed && it.type != "comment") listOf(qualifiedId(it)) else leaves(it)
        }))
    }
    "class_declaration" -> listOf(declaration(CsNode.CLASS_DECLARATION, n))
    "struct_declaration" -> listOf(declaration(CsNode.STRUCT_DECLARATION, n))
    "interface_declaration" -> listOf(declaration(CsNode.INTERFACE_DECLARATION, n))
    "enum_declaration" -> listOf(declaration(CsNode.ENUM_DECLARATION, n))
    "delegate_declaration" -> listOf(declaration(CsNode.DELEGATE_DECLARATION, n))
    "record_declaration", "record_struct_declaration" -> listOf(declaration(
        if (n.kids().any { it.type == "struct" }) CsNode.STRUCTRECORD_DECLARATION else CsNode.CLASSRECORD_DECLARATION,
        n, CsNode.INPLACE_RECORD_FIELD_DECLARATION))
    "method_declaration" -> listOf(declaration(CsNode.METHOD_DECLARATION, n))
    "constructor_declaration" -> listOf(declaration(CsNode.CTOR_DECLARATION, n))
    "property_declaration" -> listOf(declaration(CsNode.PROPERTY_DECLARATION, n))
    "event_declaration" -> listOf(declaration(CsNode.EVENT_DECLARATION, n))
    "enum_member_declaration" -> listOf(declaration(CsNode.ENUM_MEMBER_DECLARATION, n))
    "field_declaration" ->
        if (n.kids().any { it.type == "modifier" && text(it) == "const" }) listOf(fields(n, CsNode.CONST_DECLARATION, CsNode.MULTIPLE_CONST_DECLARATION))
        else listOf(fields(n, CsNode.FIELD_DECLARATION, CsNode.MULTIPLE_FIELDS_DECLARATION))
    "event_field_declaration" -> listOf(fields(n, CsNode.EVENT_DECLARATION, null))
    "declaration_list", "enum_member_declaration_list", "accessor_list" -> listOf(composite(CsNode.BLOCK_LIST, n, members(n.kids(), n.type)))
    "accessor_declaration" -> listOf(composite(CsNode.ACCESSOR_STATEMENT, n, n.kids().flatMap { child(it, n.type) }))
    "parameter_list", "bracketed_parameter_list" -> listOf(parameters(n, CsNode.PARAMETER_DECLARATION))
    "parameter" -> listOf(declaration(CsNode.PARAMETER_DECLARATION, n))
    "implicit_parameter" -> listOf(composite(CsNode.PARAMETER_DECLARATION, n,
        listOf(composite(CsNode.DECLARATION_ID_ROLE, n, listOf(leaf(CSharpTokenType.IDENTIFIER, n.start, n.end))))))
    "type_parameter_list" -> listOf(composite(CsNode.GENERIC_TYPE_ARG_LIST_ROLE, n, n.kids().flatMap { convert(it) }))
    "type_parameter" -> listOf(composite(CsNode.TYPE_USAGE_ROLE, n,
        n.kids().flatMap { if (it.type == "identifier") listOf(leaf(it)) else convert(it) }))
    "type_argument_list" -> listOf(composite(CsNode.GENERIC_TYPE_ARG_LIST_ROLE, n,
        n.kids().flatMap { if (it.type in typeKinds) listOf(type(it)) else convert(it) }))
    "generic_name", "qualified_name", "alias_qualified_name" -> listOf(type(n))
    "identifier" -> listOf(composite(CsNode.FIELD_USAGE_ROLE, n, listOf(leaf(n))))
    "member_access_expression", "member_binding_expression" -> listOf(composite(CsNode.FIELD_USAGE_ROLE, n, access(n)))
    "invocation_expression" -> listOf(composite(CsNode.METH_CALL_ROLE, n,
        n.kids().flatMap { if (it.field == "function") callee(it) else child(it, n.type) }))
    "argument_list" -> listOf(composite(CsNode.ARGUMENT_LIST, n, n.kids().flatMap { child(it, n.type) }))
    "argument" -> listOf(composite(CsNode.ARGUMENT, n, n.kids().flatMap { child(it, n.type) }))
    "modifier" -> if (n.children.isEmpty()) listOf(leaf(n)) else n.kids().flatMap { convert(it) }
    else -> listOf(if (n.children.isEmpty()) leaf(n) else composite(CsNode.OTHER, n, n.kids().flatMap { child(it, n.type) }))
}

// A declaration: modifier keywords as direct children, the name and its type parameters under
// DECLARATION_ID_ROLE, parameters under PARENT_LIST, base types as direct TYPE_USAGE_ROLE children
private fun TreeSitterTree.declaration(type: IElementType, n: Ts, paramType: IElementType = CsNode.PARAMETER_DECLARATION): SyntaxNode {
    val kids = n.kids()
    val nameAt = kids.indexOfFirst { it.field == "name" }
    val nameEnd = kids.indexOfFirst { it.type == "type_parameter_list" }.takeIf { nameAt in 0 until it } ?: nameAt
    return composite(type, n, kids.flatMapIndexed { i, k ->
        when {
            i == nameAt -> listOf(composite(CsNode.DECLARATION_ID_ROLE,
                kids.subList(nameAt, nameEnd + 1).flatMap { if (it.type == "identifier") listOf(leaf(it)) else convert(it) }))
            i in nameAt + 1..nameEnd -> emptyList()
            k.type == "parameter_list" -> listOf(parameters(k, paramType))
            k.type == "base_list" -> k.kids().flatMap { base ->
                if (base.type == "primary_constructor_base_type") base.kids().flatMap { child(it, base.type) }
                else child(base, k.type)
            }
            else -> child(k, n.type)
        }
    })
}

// A parameter list; a `params` parameter, left by the grammar as loose children of the list, is
// gathered into a parameter declaration of its own
private fun TreeSitterTree.parameters(n: Ts, paramType: IElementType): SyntaxNode {
    val children = ArrayList<SyntaxNode>()
    var loose: ArrayList<SyntaxNode>? = null
    for (k in n.kids()) {
        val type = k.type
        if (type == "params") loose = ArrayList()
        if (loose != null && type !in setOf(",", ")", "]")) {
            loose += child(k, "parameter")
            continue
        }
        loose?.let { children += composite(paramType, it) }
        loose = null
        children += if (type == "parameter") listOf(declaration(paramType, k)) else convert(k)
    }
    loose?.let { children += composite(paramType, it) }
    return composite(CsNode.PARENT_LIST, n, children)
}

// A field, const or event declaration; with several declarators (`int a, b;`) each is a single
// declaration inside the multiple one
private fun TreeSitterTree.fields(n: Ts, single: IElementType, multiple: IElementType?): SyntaxNode {
    val many = multiple != null && n.kids().any { k ->
        k.type == "variable_declaration" && k.kids().count { it.type == "variable_declarator" } > 1
    }
    return composite(if (many) multiple else single, n, n.kids().flatMap { k ->
        if (k.type != "variable_declaration") child(k, n.type)
        else k.kids().flatMap { v ->
            val parts = { v.kids().flatMap { child(it, v.type) } }
            when {
                v.type != "variable_declarator" -> child(v, k.type)
                many -> listOf(composite(single, v, parts()))
                else -> parts()
            }
        }
    })
}

private fun TreeSitterTree.type(n: Ts): SyntaxNode = composite(CsNode.TYPE_USAGE_ROLE, n, when (n.type) {
    "identifier", "generic_name", "qualified_name", "alias_qualified_name" -> name(n)
    else -> if (n.children.isEmpty()) listOf(leaf(n)) else n.kids().flatMap { if (it.type in typeKinds) listOf(type(it)) else child(it, n.type) }
})

// The parts of a name: its qualifier as a TYPE_USAGE_ROLE, then its identifier and type arguments
private fun TreeSitterTree.name(n: Ts): List<SyntaxNode> = if (n.children.isEmpty()) listOf(leaf(n)) else n.kids().flatMap {
    when {
        it.field == "qualifier" || it.field == "alias" -> listOf(type(it))
        it.type == "identifier" || it.type == "generic_name" -> name(it)
        else -> convert(it)
    }
}

// A member access: the qualifier, then the member's identifier (and type arguments) as direct children
private fun TreeSitterTree.access(n: Ts): List<SyntaxNode> =
    n.kids().flatMap { if (it.field == "name") name(it) else child(it, n.type) }

// What a call calls: a (qualified) name is spread into the call, so the called identifier's parent
// is the METH_CALL_ROLE
private fun TreeSitterTree.callee(f: Ts): List<SyntaxNode> = when (f.type) {
    "identifier", "generic_name" -> name(f)
    "member_access_expression", "member_binding_expression" -> access(f)
    "conditional_access_expression" -> f.kids().let { kids -> kids.dropLast(1).flatMap { child(it, f.type) } + callee(kids.last()) }
    else -> convert(f)
}
