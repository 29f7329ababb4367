// Stand-in for the Kotlin parser (not served by any registry): parses with tree-sitter's Kotlin
// grammar and turns its tree into the Kotlin PSI shapes fuzzix walks (KtNodeTypes composites,
// KtTokens leaves, a leaf for every character of the text).
package fleet.org.jetbrains.kotlin

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.parsing.builder.TreeSitterTree
import fleet.com.jetbrains.lang.parsing.builder.childList
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes as N
import fleet.org.jetbrains.kotlin.lexer.KtToken
import fleet.org.jetbrains.kotlin.lexer.KtTokens as T
import org.treesitter.TSNode
import org.treesitter.TreeSitterKotlin

class KotlinPsiParser : FleetPsiParser {
    override val whitespaces: TokenSet = T.WHITESPACES
    override val comments: TokenSet = T.COMMENTS

    override fun parse(text: CharSequence): SyntaxNode = KotlinTreeConverter(TreeSitterTree(language, text)).file()

    private companion object {
        // made once: each TreeSitterKotlin() loads the native grammar again
        val language by lazy { TreeSitterKotlin() }
    }
}

private typealias Nodes = List<SyntaxNode>

/** A tree-sitter node read once (each read of a TSNode is a native call): type, character range, non-empty children. */
private class TsNode(val t: String, val isNamed: Boolean, val isExtra: Boolean, val s: Int, val e: Int, val kids: List<TsNode>)

/** Turns tree-sitter-kotlin nodes into Kotlin PSI shapes; most conversions give a list, as a node may be dropped or split. */
private class KotlinTreeConverter(private val tree: TreeSitterTree) {
    private val text = tree.text
    private val TsNode.str: String get() = text.substring(s, e)
    private val SyntaxNode.s: Int get() = startOffset.toInt()
    private val SyntaxNode.e: Int get() = endOffset.toInt()

    private fun read(n: TSNode): TsNode = with(tree) {
        val kids = n.childList().filter { it.endByte > it.startByte && !it.isMissing }.map(::read)
        TsNode(n.type, n.isNamed, n.isExtra, n.start, n.end, kids)
    }

    fun file(): SyntaxNode {
        val cs = read(tree.root).kids
        val a = cs.indexOfFirst { it.t == "file_annotation" }
        val b = cs.indexOfLast { it.t == "file_annotation" }
        val kids = if (a < 0) seq(cs) else seq(cs.subList(0, a)) + mk(N.FILE_ANNOTATION_LIST, seq(cs.subList(a, b + 1))) + seq(cs.subList(b + 1, cs.size))
        return build(N.FILE, kids, 0, text.length)
    }

    // Building

    private fun leaf(type: KtToken, start: Int, end: Int): SyntaxNode = tree.leaf(type, start, end)

    private fun leaf(type: KtToken, n: TsNode): SyntaxNode = leaf(type, n.s, n.e)

    /**
     * A composite over [kids] (none for no kids); comments at its edges stay outside it. Made for
     * the tree-sitter node [src], it also spans the hidden tokens (`?`, `;`) at [src]'s edges.
     */
    private fun mk(src: TsNode?, type: IElementType, kids: Nodes): Nodes {
        // Comments at the edges of the kids always stay outside the new node. The Kotlin parser
        // differs: it binds the comments just before a declaration, its doc comment among them,
        // into that declaration's node.
        val first = kids.indexOfFirst { (it.type as IElementType) !in T.COMMENTS }
        // When the kids are only comments, or there are none, no node is made, so a part the text
        // lacks leaves no empty node. The Kotlin parser differs: it gives every file a
        // PACKAGE_DIRECTIVE and an IMPORT_LIST even when both are empty.
        if (first < 0) return kids
        val last = kids.indexOfLast { (it.type as IElementType) !in T.COMMENTS }
        val start = if (src != null && first == 0) minOf(src.s, kids[first].s) else kids[first].s
        val end = if (src != null && last == kids.size - 1) maxOf(src.e, kids[last].e) else kids[last].e
        return kids.subList(0, first) + build(type, kids.subList(first, last + 1), start, end) + kids.subList(last + 1, kids.size)
    }

    private fun mk(type: IElementType, kids: Nodes): Nodes = mk(null, type, kids)

    private fun build(type: IElementType, kids: Nodes, start: Int, end: Int): SyntaxNode {
        val all = ArrayList<SyntaxNode>()
        var pos = start
        for (k in kids.sortedBy { it.s }) {
            if (k.s > pos) all += lexGap(pos, k.s)
            all += k
            pos = maxOf(pos, k.e)
        }
        if (pos < end) all += lexGap(pos, end)
        return tree.node(type, start, end, all, T.WHITE_SPACE)
    }

    private fun tokenFor(s: String): KtToken =
        T.fromText(s) ?: if (s.isNotEmpty() && (s[0].isLetter() || s[0] == '_' || s[0] == '`')) T.IDENTIFIER else T.BAD_CHARACTER

    /** Leaves for text no tree-sitter node holds: white space, hidden `;`, and text skipped inside errors. */
    private fun lexGap(start: Int, end: Int): Nodes {
        val out = ArrayList<SyntaxNode>()
        var i = start
        while (i < end) {
            var j = i + 1
            val c = text[i]
            val type = when {
                c.isWhitespace() -> T.WHITE_SPACE.also { while (j < end && text[j].isWhitespace()) j++ }
                text.startsWith("//", i) -> T.EOL_COMMENT.also { while (j < end && text[j] != '\n') j++ }
                text.startsWith("/*", i) -> T.BLOCK_COMMENT.also { j = text.indexOf("*/", i + 2).let { k -> if (k < 0 || k + 2 > end) end else k + 2 } }
                c.isLetter() || c == '_' -> {
                    while (j < end && (text[j].isLetterOrDigit() || text[j] == '_')) j++
                    tokenFor(text.substring(i, j))
                }
                else -> (minOf(3, end - i) downTo 1).firstNotNullOfOrNull { k -> T.fromText(text.substring(i, i + k))?.also { j = i + k } }
                    ?: T.BAD_CHARACTER.also { j = i + Character.charCount(Character.codePointAt(text, i)) }
            }
            out += if (type == T.IDENTIFIER) mk(N.REFERENCE_EXPRESSION, listOf(leaf(type, i, j))) else listOf(leaf(type, i, j))
            i = j
        }
        return out
    }

    /** `a.b.c` = DQE(DQE(REF a, DOT, REF b), DOT, REF c) */
    private fun identifierChain(cs: List<TsNode>): Nodes {
        var acc: Nodes = emptyList()
        val pending = ArrayList<SyntaxNode>()
        for (c in cs) {
            if (c.t != "simple_identifier" && c.t != "type_identifier") pending += conv(c)
            else {
                acc = if (acc.isEmpty()) pending + ref(c) else mk(N.DOT_QUALIFIED_EXPRESSION, acc + pending + ref(c))
                pending.clear()
            }
        }
        return acc + pending
    }

    private fun ref(n: TsNode): Nodes = mk(N.REFERENCE_EXPRESSION, listOf(leaf(T.IDENTIFIER, n)))

    private fun tok(n: TsNode): Nodes = listOf(leaf(tokenFor(n.str), n))

    /** `this@`, `return@` and the like: the keyword, then `@` and the label name in a LABEL_QUALIFIER. */
    private fun atLabel(n: TsNode, name: TsNode): Nodes =
        listOf(leaf(tokenFor(n.str.dropLast(1)), n.s, n.e - 1)) +
            mk(N.LABEL_QUALIFIER, mk(N.LABEL, listOf(leaf(T.AT, n.e - 1, n.e), leaf(T.IDENTIFIER, name))))

    // Children

    private fun kids(n: TsNode, decl: Boolean = false): Nodes = seq(n.kids, decl)

    /**
     * Converts sibling nodes, joining the ones tree-sitter keeps apart: modifiers (with `enum`,
     * `companion`), type modifiers with their type, super types, a label with what it labels, a
     * property with its accessors. In a declaration ([decl]) the first simple identifier is its name.
     */
    private fun seq(cs: List<TsNode>, decl: Boolean = false): Nodes {
        val out = ArrayList<SyntaxNode>()
        var expectingName = decl
        var i = 0
        while (i < cs.size) {
            val c = cs[i]
            when {
                isMod(c) -> {
                    val j = cs.indexOfLast(::isMod)
                    out += mk(N.MODIFIER_LIST, cs.subList(i, j + 1).flatMap(::modItem))
                    i = j
                }
                c.t == "type_modifiers" && i + 1 < cs.size && isType(cs[i + 1]) -> out += typeRef(cs[++i], c)
                isType(c) -> out += typeRef(c)
                c.t == "delegation_specifier" -> {
                    val j = cs.indexOfLast { it.t == "delegation_specifier" }
                    out += mk(N.SUPER_TYPE_LIST, cs.subList(i, j + 1).flatMap(::conv))
                    i = j
                }
                c.t == "label" && c.str.endsWith("@") -> {
                    val label = mk(N.LABEL_QUALIFIER, mk(N.LABEL, listOf(leaf(T.IDENTIFIER, c.s, c.e - 1), leaf(T.AT, c.e - 1, c.e))))
                    val j = (i + 1 until cs.size).firstOrNull { !cs[it].isExtra }
                    if (j == null) out += label else out += mk(N.LABELED_EXPRESSION, label + cs.subList(i + 1, j + 1).flatMap(::conv))
                    i = j ?: i
                }
                !c.isNamed && c.str.length > 1 && c.str.endsWith("@") && i + 1 < cs.size -> out += atLabel(c, cs[++i])
                c.t == "property_declaration" -> {
                    var j = i
                    var k = i + 1
                    while (k < cs.size && (cs[k].isExtra || cs[k].t == "getter" || cs[k].t == "setter")) {
                        if (!cs[k].isExtra) j = k
                        k++
                    }
                    out += property(c, cs.subList(i + 1, j + 1))
                    i = j
                }
                // tree-sitter ends a bare `return` at the line break before it; what follows on its line is the returned value
                c.t == "jump_expression" && (c.str == "return" || c.str == "throw") && i + 1 < cs.size && !cs[i + 1].isExtra && text.substring(c.e, cs[i + 1].s).isBlank() &&
                    '\n' !in text.substring(c.e, cs[i + 1].s) -> out += mk(c, JUMPS.getValue(c.str), tok(c) + conv(cs[++i]))
                c.t == "simple_identifier" -> out += if (expectingName) listOf(leaf(T.IDENTIFIER, c)) else ref(c)
                else -> out += conv(c)
            }
            if (c.t == "simple_identifier") expectingName = false
            i++
        }
        return out
    }

    private fun isMod(c: TsNode) =
        c.t in MODIFIER_LISTS && c.t != "type_modifiers" || !c.isNamed && (c.t == "enum" || c.t == "companion")

    private fun modItem(c: TsNode): Nodes = when {
        c.t in MODIFIER_LISTS -> c.kids.flatMap(::modItem)
        c.t.endsWith("_modifier") -> tok(c)
        else -> conv(c)
    }

    /** Wraps `( ... )` or `{ ... }` among [cs] (first opening to last closing) in a [type] node. */
    private fun group(cs: List<TsNode>, open: String, close: String, type: IElementType): Nodes {
        val a = cs.indexOfFirst { !it.isNamed && it.t == open }
        val b = cs.indexOfLast { !it.isNamed && it.t == close }
        if (a < 0 || b < a) return seq(cs)
        return seq(cs.subList(0, a)) + mk(type, seq(cs.subList(a, b + 1))) + seq(cs.subList(b + 1, cs.size))
    }

    private fun idx(cs: List<TsNode>, t: String, from: Int = 0) = (from until cs.size).firstOrNull { !cs[it].isNamed && cs[it].t == t } ?: -1

    // Types

    private fun isType(n: TsNode) = n.t in TYPES

    private fun typeRef(n: TsNode, mods: TsNode? = null): Nodes =
        mk(N.TYPE_REFERENCE, (mods?.let { mk(N.MODIFIER_LIST, modItem(it)) } ?: emptyList()) + typeElement(n))

    private fun typeElement(n: TsNode): Nodes = when (n.t) {
        "user_type" -> {
            // a.B<C>.D = USER_TYPE(USER_TYPE(USER_TYPE(REF a), DOT, REF B, TYPE_ARGUMENT_LIST), DOT, REF D)
            var cur: Nodes = emptyList()
            for (c in n.kids) cur = when (c.t) {
                "." -> mk(N.USER_TYPE, cur) + tok(c)
                "type_identifier" -> cur + ref(c)
                else -> cur + conv(c)
            }
            mk(N.USER_TYPE, cur)
        }
        "type_identifier" -> mk(N.USER_TYPE, ref(n))
        "nullable_type" -> mk(n, N.NULLABLE_TYPE, n.kids.flatMap { if (isType(it)) typeElement(it) else conv(it) })
        "parenthesized_type", "parenthesized_user_type" -> n.kids.flatMap { if (isType(it)) typeElement(it) else conv(it) }
        "not_nullable_type" -> mk(n, N.INTERSECTION_TYPE, kids(n))
        "dynamic" -> mk(N.DYNAMIC_TYPE, tok(n))
        "function_type" -> {
            val cs = n.kids
            val p = cs.indexOfFirst { it.t == "function_type_parameters" }
            val dot = if (p < 0) -1 else idx(cs.subList(0, p), ".")
            val receiver = if (dot < 0) emptyList() else mk(N.FUNCTION_TYPE_RECEIVER, cs.subList(0, dot).flatMap {
                if (isType(it) || it.t == "type_identifier") typeRef(it) else conv(it)
            }) + tok(cs[dot])
            mk(N.FUNCTION_TYPE, receiver + seq(cs.subList(dot + 1, cs.size)))
        }
        else -> conv(n)
    }

    // Declarations and expressions

    private fun property(n: TsNode, accessors: List<TsNode>): Nodes {
        val cs = n.kids
        if (cs.any { it.t == "multi_variable_declaration" }) {
            return mk(n, N.DESTRUCTURING_DECLARATION, seq(cs.flatMap { if (it.t == "multi_variable_declaration") it.kids else listOf(it) }) + seq(accessors))
        }
        return mk(n, N.PROPERTY, seq(cs.flatMap { if (it.t == "variable_declaration") it.kids else listOf(it) }, decl = true) + seq(accessors))
    }

    /** `a.b`, `a?.b`, `a::b`; with [callArgs], the selector becomes a call: `a.b()` = DQE(REF a, DOT, CALL(REF b, ...)). */
    private fun nav(n: TsNode, callArgs: Nodes? = null): Nodes {
        val cs = n.kids
        val suffix = cs.last()
        if (suffix.t != "navigation_suffix") return mk(N.DOT_QUALIFIED_EXPRESSION, seq(cs))
        var selector = kids(suffix)
        if (callArgs != null) selector = selector.dropLast(1) + mk(N.CALL_EXPRESSION, listOf(selector.last()) + callArgs)
        return mk(if (callArgs == null) n else null, navType(suffix), seq(cs.dropLast(1)) + selector)
    }

    private fun navType(suffix: TsNode): IElementType = when (suffix.kids.first().t) {
        "?." -> N.SAFE_ACCESS_EXPRESSION
        "::" -> if (suffix.kids.last().t == "class") N.CLASS_LITERAL_EXPRESSION else N.CALLABLE_REFERENCE_EXPRESSION
        else -> N.DOT_QUALIFIED_EXPRESSION
    }

    private fun call(n: TsNode, extra: Nodes = emptyList()): Nodes {
        val cs = n.kids
        val suffix = cs.last()
        if (cs.size < 2 || suffix.t != "call_suffix") return mk(N.CALL_EXPRESSION, seq(cs) + extra)
        val callee = cs.first()
        val args = cs.subList(1, cs.size - 1).flatMap(::conv) + kids(suffix) + extra
        // tree-sitter nests `f(1) { }` as a call of a call; it is one call with a lambda argument
        if (callee.t == "call_expression" && suffix.kids.all { it.t == "annotated_lambda" || it.isExtra } &&
            callee.kids.last().kids.none { it.t == "annotated_lambda" }) return call(callee, args)
        if (callee.t == "navigation_expression" && callee.kids.last().let { it.t == "navigation_suffix" && it.kids.last().t == "simple_identifier" && it.kids.first().t != "::" }) {
            return nav(callee, args)
        }
        return mk(n, N.CALL_EXPRESSION, conv(callee) + args)
    }

    private fun binary(n: TsNode, type: IElementType): Nodes {
        val cs = n.kids
        val op = (1 until cs.size).firstOrNull { !cs[it].isExtra } ?: return mk(type, seq(cs))
        val opLeaf = if (cs[op].t == "simple_identifier") listOf(leaf(T.IDENTIFIER, cs[op])) else tok(cs[op])
        return mk(n, type, seq(cs.subList(0, op)) + mk(N.OPERATION_REFERENCE, opLeaf) + seq(cs.subList(op + 1, cs.size)))
    }

    /** `if`, `while`, `do`-`while`: CONDITION between the parentheses, the body (or THEN, ELSE) in its own node. */
    private fun control(n: TsNode, type: IElementType, body: IElementType): Nodes {
        val cs = n.kids
        val l = idx(cs, "(")
        val r = idx(cs, ")", l + 1)
        if (l < 0 || r < 0) return mk(type, seq(cs))
        val doBody = if (cs[0].t == "do" && l > 1) mk(N.BODY, seq(cs.subList(1, l - 1))) + tok(cs[l - 1]) else emptyList()
        val head = if (doBody.isEmpty()) seq(cs.subList(0, l)) else tok(cs[0]) + doBody
        val e = idx(cs, "else", r)
        val end = if (e < 0) cs.size else e
        val elseBranch = if (e < 0) emptyList() else tok(cs[e]) + mk(N.ELSE, seq(cs.subList(e + 1, cs.size)))
        return mk(n, type, head + tok(cs[l]) + mk(N.CONDITION, seq(cs.subList(l + 1, r))) + tok(cs[r]) +
            mk(body, seq(cs.subList(r + 1, end))) + elseBranch)
    }

    private fun annotation(n: TsNode): Nodes {
        val cs = n.kids
        val multi = cs.any { it.t == "[" }
        val items = cs.flatMap {
            when {
                it.t == "user_type" -> mk(N.CONSTRUCTOR_CALLEE, typeRef(it)).let { callee -> if (multi) mk(N.ANNOTATION_ENTRY, callee) else callee }
                it.t == "constructor_invocation" && multi -> mk(N.ANNOTATION_ENTRY, conv(it))
                it.t == "file" -> mk(N.ANNOTATION_TARGET, tok(it))
                else -> conv(it)
            }
        }
        return mk(if (multi) N.ANNOTATION else N.ANNOTATION_ENTRY, items)
    }

    private fun string(n: TsNode): Nodes {
        val q = if (n.str.startsWith("\"\"\"")) 3 else 1
        val out = ArrayList<SyntaxNode>()
        if (n.str.startsWith("\"")) out += leaf(T.OPEN_QUOTE, n.s, n.s + q)
        val cs = n.kids
        var i = 0
        while (i < cs.size) {
            val c = cs[i]
            when {
                c.t == "string_content" -> out += mk(N.LITERAL_STRING_TEMPLATE_ENTRY, listOf(leaf(T.REGULAR_STRING_PART, c)))
                c.t == "character_escape_seq" -> out += mk(N.ESCAPE_STRING_TEMPLATE_ENTRY, listOf(leaf(T.ESCAPE_SEQUENCE, c)))
                c.t == "$" && i + 1 < cs.size && cs[i + 1].t == "interpolated_identifier" -> {
                    val id = cs[++i]
                    val expr = if (id.str == "this") mk(N.THIS_EXPRESSION, listOf(leaf(T.THIS_KEYWORD, id))) else ref(id)
                    out += mk(N.SHORT_STRING_TEMPLATE_ENTRY, listOf(leaf(T.SHORT_TEMPLATE_ENTRY_START, c)) + expr)
                }
                c.t == "\${" -> {
                    val close = idx(cs, "}", i + 1).let { if (it < 0) cs.size else it }
                    val inner = cs.subList(i + 1, close).flatMap { if (it.t == "interpolated_expression") kids(it) else conv(it) }
                    val end = if (close < cs.size) listOf(leaf(T.LONG_TEMPLATE_ENTRY_END, cs[close])) else emptyList()
                    out += mk(N.LONG_STRING_TEMPLATE_ENTRY, listOf(leaf(T.LONG_TEMPLATE_ENTRY_START, c)) + inner + end)
                    i = close
                }
                else -> out += conv(c)
            }
            i++
        }
        val closing = n.e - q
        if (n.str.length >= 2 * q && n.str.endsWith("\"".repeat(q)) && closing >= (out.lastOrNull()?.e ?: 0)) {
            out += leaf(T.CLOSING_QUOTE, closing, n.e)
        }
        return listOf(build(N.STRING_TEMPLATE, out, n.s, n.e))
    }

    private fun conv(n: TsNode): Nodes {
        val cs = n.kids
        return when (n.t) {
            "line_comment" -> listOf(leaf(T.EOL_COMMENT, n))
            "multiline_comment" -> listOf(leaf(if (n.str.startsWith("/**") && n.str.length > 4) T.DOC_COMMENT else T.BLOCK_COMMENT, n))
            "shebang_line" -> listOf(leaf(T.SHEBANG_COMMENT, n))
            "ERROR" -> listOf(build(N.ERROR_ELEMENT, seq(cs), n.s, n.e))
            "package_header" -> mk(n, N.PACKAGE_DIRECTIVE, seq(cs))
            "import_list" -> mk(n, N.IMPORT_LIST, seq(cs))
            "import_header" -> mk(n, N.IMPORT_DIRECTIVE, seq(cs))
            "import_alias" -> mk(n, N.IMPORT_ALIAS, seq(cs))
            "wildcard_import" -> listOf(leaf(T.MUL, n))
            "identifier" -> identifierChain(cs)
            "file_annotation", "annotation" -> annotation(n)
            "use_site_target" -> mk(N.ANNOTATION_TARGET, conv(cs[0])) + seq(cs.drop(1))
            "class_declaration" -> mk(n, N.CLASS, seq(cs))
            "object_declaration", "companion_object" -> mk(n, N.OBJECT_DECLARATION, seq(cs))
            "object_literal" -> mk(n, N.OBJECT_LITERAL, mk(N.OBJECT_DECLARATION, seq(cs)))
            "class_body", "enum_class_body" -> mk(n, N.CLASS_BODY, seq(cs))
            "enum_entry" -> mk(n, N.ENUM_ENTRY, seq(cs, decl = true).flatMap {
                if (it.type == N.VALUE_ARGUMENT_LIST) mk(N.INITIALIZER_LIST, mk(N.SUPER_TYPE_CALL_ENTRY, listOf(it))) else listOf(it)
            })
            "primary_constructor" -> mk(n, N.PRIMARY_CONSTRUCTOR, group(cs, "(", ")", N.VALUE_PARAMETER_LIST))
            "class_parameter", "parameter", "parameter_with_optional_type" -> mk(n, N.VALUE_PARAMETER, seq(cs, decl = true))
            "function_value_parameters" -> {
                // modifiers and default values are siblings of the parameter here
                val out = ArrayList<SyntaxNode>()
                var from = 0
                for ((i, c) in cs.withIndex()) {
                    if (c.isNamed || c.t != "(" && c.t != ")" && c.t != ",") continue
                    val part = cs.subList(from, i)
                    out += if (part.any { it.t == "parameter" }) mk(N.VALUE_PARAMETER, seq(part.flatMap { if (it.t == "parameter") it.kids else listOf(it) }, decl = true)) else seq(part)
                    out += tok(c)
                    from = i + 1
                }
                mk(n, N.VALUE_PARAMETER_LIST, out + seq(cs.subList(from, cs.size)))
            }
            "delegation_specifier" -> when {
                cs.any { it.t == "constructor_invocation" } -> mk(n, N.SUPER_TYPE_CALL_ENTRY, seq(cs))
                cs.any { it.t == "explicit_delegation" } -> mk(n, N.DELEGATED_SUPER_TYPE_ENTRY, cs.flatMap { if (it.t == "explicit_delegation") kids(it) else conv(it) })
                else -> mk(n, N.SUPER_TYPE_ENTRY, seq(cs))
            }
            "constructor_invocation" -> cs.flatMap { if (isType(it)) mk(N.CONSTRUCTOR_CALLEE, typeRef(it)) else conv(it) }
            "type_parameters" -> mk(n, N.TYPE_PARAMETER_LIST, seq(cs))
            "type_parameter" -> mk(n, N.TYPE_PARAMETER, seq(cs))
            "type_constraints" -> tok(cs[0]) + mk(N.TYPE_CONSTRAINT_LIST, seq(cs.drop(1)))
            "type_constraint" -> mk(n, N.TYPE_CONSTRAINT, cs.flatMap { if (it.t == "type_identifier") ref(it) else seq(listOf(it)) })
            "type_arguments" -> mk(n, N.TYPE_ARGUMENT_LIST, seq(cs))
            "type_projection" -> mk(n, N.TYPE_PROJECTION, seq(cs))
            "function_type_parameters" -> mk(n, N.VALUE_PARAMETER_LIST, cs.flatMap { if (isType(it)) mk(N.VALUE_PARAMETER, typeRef(it)) else conv(it) })
            "type_alias" -> mk(n, N.TYPEALIAS, seq(cs))
            "function_declaration", "anonymous_function" -> mk(n, N.FUN, seq(cs, decl = true))
            "function_body", "control_structure_body" -> if (cs.firstOrNull()?.t == "{") mk(n, N.BLOCK, seq(cs)) else seq(cs)
            "getter" -> mk(n, N.PROPERTY_ACCESSOR, seq(cs))
            "setter" -> mk(n, N.PROPERTY_ACCESSOR, group(cs, "(", ")", N.VALUE_PARAMETER_LIST))
            "property_declaration" -> property(n, emptyList())
            "property_delegate" -> mk(n, N.PROPERTY_DELEGATE, seq(cs))
            "variable_declaration" -> mk(n, N.DESTRUCTURING_DECLARATION_ENTRY, seq(cs, decl = true))
            "multi_variable_declaration" -> mk(n, N.DESTRUCTURING_DECLARATION, seq(cs))
            "secondary_constructor" -> mk(n, N.SECONDARY_CONSTRUCTOR, group(cs, "{", "}", N.BLOCK))
            "constructor_delegation_call" -> mk(n, N.CONSTRUCTOR_DELEGATION_CALL, mk(N.CONSTRUCTOR_DELEGATION_REFERENCE, tok(cs[0])) + seq(cs.drop(1)))
            "anonymous_initializer" -> mk(n, N.CLASS_INITIALIZER, group(cs, "{", "}", N.BLOCK))
            "lambda_literal" -> {
                // the statements go in a BLOCK, an empty one before `}` if there are none
                val close = if (cs.any { it.t == "statements" } || cs.last().t != "}") cs.size else cs.size - 1
                val body = if (close == cs.size) emptyList() else listOf(build(N.BLOCK, emptyList(), cs[close].s, cs[close].s))
                val kids = cs.subList(0, close).flatMap { if (it.t == "statements") mk(N.BLOCK, kids(it)) else conv(it) } + body + cs.subList(close, cs.size).flatMap(::conv)
                mk(n, N.LAMBDA_EXPRESSION, mk(N.FUNCTION_LITERAL, kids))
            }
            "lambda_parameters" -> mk(n, N.VALUE_PARAMETER_LIST, cs.flatMap {
                when (it.t) {
                    "variable_declaration" -> mk(N.VALUE_PARAMETER, kids(it, decl = true))
                    "multi_variable_declaration" -> mk(N.VALUE_PARAMETER, conv(it))
                    else -> conv(it)
                }
            })
            "annotated_lambda" -> mk(n, N.LAMBDA_ARGUMENT, seq(cs).let { if (cs.any { it.t == "annotation" }) mk(N.ANNOTATED_EXPRESSION, it) else it })
            "for_statement" -> {
                val l = idx(cs, "(")
                val inKw = idx(cs, "in", l + 1)
                val r = idx(cs, ")", inKw + 1)
                if (l < 0 || inKw < 0 || r < 0) return mk(N.FOR, seq(cs))
                val variable = cs.subList(l + 1, inKw).flatMap {
                    when (it.t) {
                        "variable_declaration" -> kids(it, decl = true)
                        "multi_variable_declaration" -> conv(it)
                        else -> seq(listOf(it))
                    }
                }
                mk(n, N.FOR, seq(cs.subList(0, l + 1)) + mk(N.VALUE_PARAMETER, variable) + tok(cs[inKw]) +
                    mk(N.LOOP_RANGE, seq(cs.subList(inKw + 1, r))) + tok(cs[r]) + mk(N.BODY, seq(cs.subList(r + 1, cs.size))))
            }
            "if_expression" -> control(n, N.IF, N.THEN)
            "while_statement", "do_while_statement" -> control(n, if (n.t == "while_statement") N.WHILE else N.DO_WHILE, N.BODY)
            "when_expression" -> mk(n, N.WHEN, seq(cs))
            "when_subject" -> {
                val v = idx(cs, "val")
                val r = idx(cs, ")", v + 1)
                if (v < 0 || r < 0) seq(cs)
                else seq(cs.subList(0, v)) + mk(N.PROPERTY, seq(cs.subList(v, r).flatMap { if (it.t == "variable_declaration") it.kids else listOf(it) }, decl = true)) + seq(cs.subList(r, cs.size))
            }
            "when_entry" -> mk(n, N.WHEN_ENTRY, seq(cs))
            "when_condition" -> when (cs.firstOrNull { !it.isExtra }?.t) {
                "range_test" -> cs.flatMap { c -> if (c.t == "range_test") c.kids.let { mk(N.WHEN_CONDITION_IN_RANGE, mk(N.OPERATION_REFERENCE, tok(it[0])) + seq(it.drop(1))) } else conv(c) }
                "type_test" -> cs.flatMap { c -> if (c.t == "type_test") mk(N.WHEN_CONDITION_IS_PATTERN, kids(c)) else conv(c) }
                else -> mk(n, N.WHEN_CONDITION_EXPRESSION, seq(cs))
            }
            "try_expression" -> mk(n, N.TRY, group(cs, "{", "}", N.BLOCK))
            "catch_block" -> {
                val l = idx(cs, "(")
                val r = idx(cs, ")", l + 1)
                if (l < 0 || r < 0) return mk(N.CATCH, seq(cs))
                mk(n, N.CATCH, seq(cs.subList(0, l)) + mk(N.VALUE_PARAMETER_LIST, tok(cs[l]) + mk(N.VALUE_PARAMETER, seq(cs.subList(l + 1, r), decl = true)) + tok(cs[r])) +
                    group(cs.subList(r + 1, cs.size), "{", "}", N.BLOCK))
            }
            "finally_block" -> mk(n, N.FINALLY, group(cs, "{", "}", N.BLOCK))
            "jump_expression" -> mk(n, JUMPS[n.str.takeWhile { it.isLetter() }] ?: N.RETURN, seq(cs))
            "call_expression" -> call(n)
            "navigation_expression" -> nav(n)
            "directly_assignable_expression" -> {
                // the receiver chain of an assignment comes flat: a, .b, [i], .c
                var acc: Nodes = emptyList()
                for (c in cs) acc = when (c.t) {
                    "navigation_suffix" -> mk(navType(c), acc + kids(c))
                    "indexing_suffix" -> mk(N.ARRAY_ACCESS_EXPRESSION, acc + conv(c))
                    else -> acc + seq(listOf(c))
                }
                acc
            }
            "indexing_expression" -> mk(n, N.ARRAY_ACCESS_EXPRESSION, seq(cs))
            "indexing_suffix" -> mk(n, N.INDICES, seq(cs))
            "assignment", "additive_expression", "multiplicative_expression", "range_expression", "infix_expression", "elvis_expression",
            "comparison_expression", "equality_expression", "conjunction_expression", "disjunction_expression" -> binary(n, N.BINARY_EXPRESSION)
            "as_expression" -> binary(n, N.BINARY_WITH_TYPE)
            "check_expression" -> binary(n, if (cs.any { it.t == "is" || it.t == "!is" }) N.IS_EXPRESSION else N.BINARY_EXPRESSION)
            "prefix_expression" -> when (cs[0].t) {
                "annotation" -> mk(n, N.ANNOTATED_EXPRESSION, seq(cs))
                "label" -> seq(cs)
                else -> mk(n, N.PREFIX_EXPRESSION, mk(N.OPERATION_REFERENCE, tok(cs[0])) + seq(cs.drop(1)))
            }
            "postfix_expression" -> mk(n, N.POSTFIX_EXPRESSION, seq(cs.dropLast(1)) + mk(N.OPERATION_REFERENCE, tok(cs.last())))
            "value_arguments" -> mk(n, N.VALUE_ARGUMENT_LIST, seq(cs))
            "value_argument" -> {
                val eq = idx(cs, "=")
                if (eq > 0 && cs[eq - 1].t == "simple_identifier") {
                    mk(n, N.VALUE_ARGUMENT, seq(cs.subList(0, eq - 1)) + mk(N.VALUE_ARGUMENT_NAME, ref(cs[eq - 1])) + seq(cs.subList(eq, cs.size)))
                } else mk(n, N.VALUE_ARGUMENT, seq(cs))
            }
            "parenthesized_expression" -> mk(n, N.PARENTHESIZED, seq(cs))
            "collection_literal" -> mk(n, N.COLLECTION_LITERAL_EXPRESSION, seq(cs))
            "this_expression" -> mk(n, N.THIS_EXPRESSION, seq(cs))
            "super_expression" -> mk(n, N.SUPER_EXPRESSION, seq(cs))
            "callable_reference" -> mk(n, if (cs.last().t == "class") N.CLASS_LITERAL_EXPRESSION else N.CALLABLE_REFERENCE_EXPRESSION, cs.flatMap {
                when {
                    it.t == "type_identifier" || it.t == "simple_identifier" -> ref(it)
                    it.t == "user_type" && it.kids.none { k -> k.t == "type_arguments" } -> identifierChain(it.kids)
                    else -> seq(listOf(it))
                }
            })
            "string_literal" -> string(n)
            "integer_literal", "hex_literal", "bin_literal", "long_literal", "unsigned_literal" -> mk(N.INTEGER_CONSTANT, listOf(leaf(T.INTEGER_LITERAL, n)))
            "real_literal" -> mk(N.FLOAT_CONSTANT, listOf(leaf(T.FLOAT_LITERAL, n)))
            "character_literal" -> mk(N.CHARACTER_CONSTANT, listOf(leaf(T.CHARACTER_LITERAL, n)))
            "boolean_literal" -> mk(N.BOOLEAN_CONSTANT, tok(n))
            "null" -> mk(N.NULL, tok(n))
            "simple_identifier" -> ref(n)
            "type_identifier", "label" -> listOf(leaf(T.IDENTIFIER, n))
            "modifiers", "parameter_modifiers", "type_parameter_modifiers", "type_projection_modifiers", "type_modifiers" -> mk(n, N.MODIFIER_LIST, modItem(n))
            else -> when {
                isType(n) -> typeRef(n)
                !n.isNamed || cs.isEmpty() -> tok(n)
                else -> seq(cs)
            }
        }
    }

    companion object {
        val MODIFIER_LISTS = setOf("modifiers", "parameter_modifiers", "type_parameter_modifiers", "type_projection_modifiers", "type_modifiers")
        val TYPES = setOf("user_type", "nullable_type", "not_nullable_type", "function_type", "parenthesized_type", "parenthesized_user_type", "dynamic")
        val JUMPS = mapOf("return" to N.RETURN, "throw" to N.THROW, "break" to N.BREAK, "continue" to N.CONTINUE)
    }
}
