// Stand-in for the editor parser library's parse entry point (not served by any registry).
package fleet.com.jetbrains.lang.parsing.builder

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode

fun parse2(parser: FleetPsiParser, text: CharSequence): SyntaxNode = parser.parse(text)
