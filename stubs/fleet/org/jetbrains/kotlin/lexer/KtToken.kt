// Stand-in for the Kotlin parser's token type (not served by any registry): every leaf of a
// Kotlin tree has a KtToken type.
package fleet.org.jetbrains.kotlin.lexer

import fleet.com.intellij.psi.tree.IElementType

open class KtToken(debugName: String) : IElementType(debugName)
