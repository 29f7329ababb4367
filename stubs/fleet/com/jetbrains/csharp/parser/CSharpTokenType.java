// Stand-in for the editor's C# token types (not served by any registry): the tokens fuzzix's C# part
// names, plus those the stand-in parser needs (white space, comments, a type for every other
// token). Java static fields, because the C# part imports them on demand (`CSharpTokenType.*`),
// which Kotlin allows only for static members.
package fleet.com.jetbrains.csharp.parser;

import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.intellij.psi.tree.TokenSet;

public final class CSharpTokenType {
    private CSharpTokenType() {
    }

    public static final IElementType IDENTIFIER = new IElementType("IDENTIFIER");
    public static final IElementType WHITE_SPACE = new IElementType("WHITE_SPACE");
    public static final IElementType LINE_COMMENT = new IElementType("LINE_COMMENT");
    public static final IElementType BLOCK_COMMENT = new IElementType("BLOCK_COMMENT");
    // Punctuation, literals and the keywords the code does not name
    public static final IElementType TOKEN = new IElementType("TOKEN");
    public static final IElementType EQ = new IElementType("EQ");

    public static final IElementType PUBLIC_KEYWORD = new IElementType("public");
    public static final IElementType PRIVATE_KEYWORD = new IElementType("private");
    public static final IElementType PROTECTED_KEYWORD = new IElementType("protected");
    public static final IElementType INTERNAL_KEYWORD = new IElementType("internal");
    public static final IElementType OVERRIDE_KEYWORD = new IElementType("override");
    public static final IElementType STATIC_KEYWORD = new IElementType("static");
    public static final IElementType SEALED_KEYWORD = new IElementType("sealed");
    public static final IElementType READONLY_KEYWORD = new IElementType("readonly");
    public static final IElementType THIS_KEYWORD = new IElementType("this");
    public static final IElementType PARAMS_KEYWORD = new IElementType("params");
    public static final IElementType GET_KEYWORD = new IElementType("get");
    public static final IElementType SET_KEYWORD = new IElementType("set");
    public static final IElementType VOID_KEYWORD = new IElementType("void");

    public static final TokenSet WHITESPACES = TokenSet.Companion.create(WHITE_SPACE);
    public static final TokenSet COMMENTS = TokenSet.Companion.create(LINE_COMMENT, BLOCK_COMMENT);
}
