// Stand-in for the Kotlin parser's token types (not served by any registry): the tokens fuzzix
// names.
package fleet.org.jetbrains.kotlin.lexer

import fleet.com.intellij.psi.tree.TokenSet

object KtTokens {
    val IDENTIFIER = KtToken("IDENTIFIER")
    val DOT = KtToken("DOT")
    val MUL = KtToken("MUL")
    val WHITE_SPACE = KtToken("WHITE_SPACE")
    val ABSTRACT_KEYWORD = KtToken("abstract")
    val CLASS_KEYWORD = KtToken("class")
    val COMPANION_KEYWORD = KtToken("companion")
    val CONST_KEYWORD = KtToken("const")
    val CONSTRUCTOR_KEYWORD = KtToken("constructor")
    val DATA_KEYWORD = KtToken("data")
    val ENUM_KEYWORD = KtToken("enum")
    val FUN_KEYWORD = KtToken("fun")
    val INNER_KEYWORD = KtToken("inner")
    val INTERFACE_KEYWORD = KtToken("interface")
    val INTERNAL_KEYWORD = KtToken("internal")
    val OBJECT_KEYWORD = KtToken("object")
    val OPEN_KEYWORD = KtToken("open")
    val OVERRIDE_KEYWORD = KtToken("override")
    val PRIVATE_KEYWORD = KtToken("private")
    val PROTECTED_KEYWORD = KtToken("protected")
    val PUBLIC_KEYWORD = KtToken("public")
    val SEALED_KEYWORD = KtToken("sealed")
    val VAL_KEYWORD = KtToken("val")
    val VAR_KEYWORD = KtToken("var")
    val EOL_COMMENT = KtToken("EOL_COMMENT")
    val BLOCK_COMMENT = KtToken("BLOCK_COMMENT")

    val COMMENTS: TokenSet = TokenSet.create(EOL_COMMENT, BLOCK_COMMENT)
    val WHITE_SPACE_OR_COMMENT_BIT_SET: TokenSet = TokenSet.orSet(COMMENTS, TokenSet.create(WHITE_SPACE))
}
