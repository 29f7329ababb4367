/*
 * Wraps one parsed file by normalizing the raw text, parsing it with the given parser into a
 * syntax tree, and merging the parser's whitespace and comment tokens into one set.
 */
package com.jetbrains.fuzzix.lang

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode

@Suppress("UnstableApiUsage")
open class FleetAst(
    rawText: String,
    val parser: FleetPsiParser
) {
    open val whitespacesAndComments: TokenSet = TokenSet.orSet(parser.whitespaces, parser.comments)
    val text: NormalizedFileText = NormalizedFileText(rawText)

    /**
     * Must stay after `text`, since initializers run in order; tree offsets index the normalized
     * text, not `rawText`.
     */
    val tree: SyntaxNode = parse2(parser, text.text)
}
