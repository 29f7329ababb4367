// Stand-in for the editor parser library's language parser (not served by any registry): the
// token sets fuzzix reads and the parse that `parse2` runs. Each language's stand-in implements it.
package fleet.com.intellij.psi

import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode

interface FleetPsiParser {
    val whitespaces: TokenSet
    val comments: TokenSet

    fun parse(text: CharSequence): SyntaxNode
}
