// Stand-in for the editor parser library's syntax tree node (not served by any registry):
// only the members fuzzix calls. A node holds its element type, its character offsets into the
// parsed text and its children; leaves are tokens.
package fleet.com.jetbrains.lang.syntax

class SyntaxNode(
    val type: Any,
    val startOffset: Long,
    val endOffset: Long,
    private val source: CharSequence,
    private val children: List<SyntaxNode> = emptyList(),
) {
    private var parent: SyntaxNode? = null
    private var indexInParent = 0

    init {
        children.forEachIndexed { i, child ->
            child.parent = this
            child.indexInParent = i
        }
    }

    val text: CharSequence get() = source.subSequence(startOffset.toInt(), endOffset.toInt())

    fun parent(): SyntaxNode? = parent

    fun firstChild(): SyntaxNode? = children.firstOrNull()

    fun prevSibling(): SyntaxNode? = parent?.children?.getOrNull(indexInParent - 1)

    fun nextSibling(): SyntaxNode? = parent?.children?.getOrNull(indexInParent + 1)

    override fun toString(): String = "$type[$startOffset,$endOffset)"
}

fun SyntaxNode.children(): Sequence<SyntaxNode> = generateSequence(firstChild()) { it.nextSibling() }

val SyntaxNode.length: Long get() = endOffset - startOffset
