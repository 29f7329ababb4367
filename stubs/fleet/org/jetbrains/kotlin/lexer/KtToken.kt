// Stand-in for the Kotlin parser's token types (not served by any registry): every leaf of a
// Kotlin tree has a KtToken type; keywords and operators are KtSingleValueTokens with their text.
package fleet.org.jetbrains.kotlin.lexer

import fleet.com.intellij.psi.tree.IElementType

open class KtToken(debugName: String) : IElementType(debugName)

/** A token with one fixed text (an operator or a keyword); [KtTokens.fromText] finds it by that text. */
open class KtSingleValueToken(debugName: String, val value: String) : KtToken(debugName) {
    init {
        @Suppress("LeakingThis")
        byValue[value] = this
    }

    internal companion object {
        val byValue = HashMap<String, KtSingleValueToken>()
    }
}

class KtKeywordToken(value: String) : KtSingleValueToken(value, value)
