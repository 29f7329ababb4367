package com.jetbrains.fuzzix.lang

class NormalizedFileText(original: String) {
    /**
     * astOffset is the normalized offset just past a '\n' whose '\r' was dropped; delta counts the
     * '\r' dropped up to and including it.
     */
    private class FixupOffsetPair(val astOffset: Int, val delta: Int)

    val text: String

    private val sortedOffsetToFixup: List<FixupOffsetPair>
    private val nlOffsets: List<Int>

    init {
        // Line separators are normalized to '\n'; every dropped '\r' of a '\r\n' pair is recorded as a fixup.
        val modifiedText: StringBuilder = StringBuilder(original.length)
        val fixup = mutableListOf<FixupOffsetPair>()
        val nlOffset = mutableListOf<Int>()

        var index = 0
        for (c in original) {
            when (c) {
                '\r' -> {
                    if (index + 1 < original.length && original[index + 1] == '\n') {
                        // For "a\r\nb" this records (2, 1): normalized offset 2 ('b') is original
                        // offset 3.
                        fixup.add(FixupOffsetPair(modifiedText.length + 1, fixup.size + 1))
                    }
                    else {
                        // A lone '\r' becomes '\n' of the same length, so no fixup is needed.
                        nlOffset.add(modifiedText.length)
                        modifiedText.append('\n')
                    }
                }
                '\n' -> {
                    nlOffset.add(modifiedText.length)
                    modifiedText.append(c)
                }
                else -> {
                    modifiedText.append(c)
                }
            }
            index += 1
        }
        text = modifiedText.toString()
        sortedOffsetToFixup = fixup
        nlOffsets = nlOffset
    }

    fun offsetToLine(offset: Long): Int {
        return offsetToLine(offset.toInt())
    }

    fun offsetToLine(offset: Int): Int {
        if (offset == 0) {
            return 0
        }

        // A miss yields the insertion point, the count of newlines before offset, which is the
        // zero-based line; a hit is the newline that ends line `it`.
        return nlOffsets.binarySearch(offset).let {
            if (it >= 0) {
                it
            }
            else {
                (-(it + 1)).coerceAtLeast(0)
            }
        }
    }

    fun lineStartOffset(line: Int): Int {
        return if (line == 0) {
            0
        }
        else {
            // line must lie in 0..nlOffsets.size, otherwise this throws.
            nlOffsets[line - 1] + 1
        }
    }

    fun textToTreeOffset(offset: Int): Int {
        if (sortedOffsetToFixup.isEmpty()) {
            return offset
        }

        // astOffset + delta is the original offset after each '\r\n'; both grow, so the list stays
        // sorted by this key.
        val binarySearchPosition = sortedOffsetToFixup.binarySearch { it.astOffset + it.delta - offset }
        // A miss takes the last entry below offset; -1 means offset precedes every '\r\n'.
        val pos = if (binarySearchPosition < 0) {
            -binarySearchPosition - 2
        }
        else {
            binarySearchPosition
        }

        if (pos < 0) {
            return offset
        }

        return offset - sortedOffsetToFixup[pos].delta
    }

    fun fixupOffset(offset: Long): Int {
        return fixupOffset(offset.toInt())
    }

    fun fixupOffset(offset: Int): Int {
        if (sortedOffsetToFixup.isEmpty()) {
            return offset
        }

        // This function returns an original text offset for a given AST offset.
        // This method has weird behavior if offset is in the middle of a '\r\n'. The offset of '\r' and '\n' are different in itself
        // (\r\n occupies two characters in the original text but '\n' occupies one in the text of the psi file).
        // All possible offset in this file will always be
        // - offset in text on the left side of '\r' char.
        // - offset in text on the right side of '\n'.
        // So there won't be offset in the middle of '\r\n'

        val binarySearchPosition = sortedOffsetToFixup.binarySearch { it.astOffset - offset }
        val pos = if (binarySearchPosition < 0) {
            -binarySearchPosition - 2
        }
        else {
            binarySearchPosition
        }

        if (pos < 0) {
            return offset
        }

        return offset + sortedOffsetToFixup[pos].delta
    }

    fun isIdentity(): Boolean {
        return sortedOffsetToFixup.isEmpty()
    }
}
