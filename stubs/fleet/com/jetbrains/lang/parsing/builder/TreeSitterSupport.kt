// Part of the stand-in parsers in stubs/ (the editor's parser library is not served): runs a
// tree-sitter grammar over a text and builds SyntaxNode trees from its nodes, with character
// offsets and a leaf for every gap between tokens.
package fleet.com.jetbrains.lang.parsing.builder

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser

/**
 * A parsed text. Tree-sitter reports UTF-8 byte offsets; [start] and [end] turn them into
 * character offsets.
 */
class TreeSitterTree(language: TSLanguage, val text: CharSequence) {
    private val tree = TSParser().run {
        setLanguage(language)
        parseString(null, text.toString())
    }

    // charOffsetOfByte[byte offset] is the character offset where that UTF-8 byte belongs
    private val charOffsetOfByte: IntArray = run {
        val result = IntArray(text.toString().toByteArray(Charsets.UTF_8).size + 1)
        var byte = 0
        var i = 0
        while (i < text.length) {
            val cp = Character.codePointAt(text, i)
            val bytes = when {
                cp < 0x80 -> 1
                cp < 0x800 -> 2
                cp < 0x10000 -> 3
                else -> 4
            }
            repeat(bytes) { result[byte++] = i }
            i += Character.charCount(cp)
        }
        result[byte] = text.length
        result
    }

    val root: TSNode get() = tree.rootNode

    val TSNode.start: Int get() = charOffsetOfByte[startByte]

    val TSNode.end: Int get() = charOffsetOfByte[endByte]

    /**
     * A node covering [start, end) with the given children; text that no child covers (white
     * space) becomes leaves of [gapType].
     */
    fun node(type: Any, start: Int, end: Int, children: List<SyntaxNode>, gapType: Any): SyntaxNode {
        val all = ArrayList<SyntaxNode>()
        var pos = start
        for (child in children.sortedBy { it.startOffset }) {
            if (child.startOffset > pos) all += leaf(gapType, pos, child.startOffset.toInt())
            all += child
            pos = maxOf(pos, child.endOffset.toInt())
        }
        if (children.isNotEmpty() && pos < end) all += leaf(gapType, pos, end)
        return SyntaxNode(type, start.toLong(), end.toLong(), text, all)
    }

    fun leaf(type: Any, start: Int, end: Int): SyntaxNode = SyntaxNode(type, start.toLong(), end.toLong(), text)
}

fun TSNode.childList(): List<TSNode> = (0 until childCount).map { getChild(it) }
