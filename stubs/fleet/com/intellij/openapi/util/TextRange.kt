// Stand-in for the editor platform's text range (not served by any registry).
package fleet.com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int)
