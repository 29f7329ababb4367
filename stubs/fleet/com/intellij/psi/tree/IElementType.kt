// Stand-in for the editor parser library's element type (not served by any registry): a named
// node or token type, compared by identity.
package fleet.com.intellij.psi.tree

open class IElementType(val debugName: String) {
    override fun toString(): String = debugName
}
