// Stand-in for the Kotlin parser's token types (not served by any registry): the tokens fuzzix
// names.
package fleet.org.jetbrains.kotlin.lexer

import fleet.com.intellij.psi.tree.TokenSet

object KtTokens {
    val IDENTIFIER = KtToken("IDENTIFIER")
    val DOT = KtToken("DOT")
    val MUL = KtToken("MUL")
    val WHITE_SPACE = KtToken("WHITE_SPACE")
    val EOL_COMMENT = KtToken("EOL_COMMENT")
    val BLOCK_COMMENT = KtToken("BLOCK_COMMENT")

    val COMMENTS: TokenSet = TokenSet.create(EOL_COMMENT, BLOCK_COMMENT)
    val WHITE_SPACE_OR_COMMENT_BIT_SET: TokenSet = TokenSet.orSet(COMMENTS, TokenSet.create(WHITE_SPACE))
}
