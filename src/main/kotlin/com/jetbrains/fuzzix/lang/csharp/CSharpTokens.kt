package com.jetbrains.fuzzix.lang.csharp

import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsNode

/**
 * C# token sets
 */
object CSharpTokens {
    /**
     * Union of tokens that may represent various types of type declaration
     */
    val typeDeclarationNodes: TokenSet = TokenSet.create(
        CsNode.CLASS_DECLARATION, CsNode.DELEGATE_DECLARATION, CsNode.CLASSRECORD_DECLARATION,
        CsNode.STRUCTRECORD_DECLARATION, CsNode.STRUCT_DECLARATION, CsNode.ENUM_DECLARATION,
        CsNode.INTERFACE_DECLARATION,
    )

    /**
     * Union of comment and whitespace tokens
     */
    val whitespacesAndComments: TokenSet = TokenSet.orSet(CSharpTokenType.COMMENTS, CSharpTokenType.WHITESPACES)
}
