/*
 * Decides whether a text matches a filter the way camel-hump identifier search does. It records
 * which text position each filter character matched, and ranks texts by a score built from those
 * positions. A quick prefix or substring check runs first. Otherwise execute works through
 * myScanInfos, a queue of resume points added by '*' wildcards, by later word starts and by the
 * seeds for Style.MiddleOfIdentifier. matchingIndices tries a strict pass, where an uppercase
 * filter character never matches lowercase text, before a lenient one. myScanInfos is reset at the
 * start of every execute, so one instance must not run two matches at once.
 */
package com.jetbrains.fuzzix.util

import com.jetbrains.fuzzix.IdentifierMatcher
import java.util.EnumSet

class CHIdentifierMatcher(
    private val filter: String,
    private val style: Style = Style.BeginningOfIdentifier,
    private val myFlags: EnumSet<Flags> = EnumSet.of(Flags.None)
) : IdentifierMatcher {
    /**
     * True at each filter position that holds a lowercase letter. Every other character, including
     * digits, symbols and '*', counts as upper case for the skipping rule in execute.
     */
    private val myFilterLowercaseBitmap: BooleanArray

    private val myScanInfos: ArrayList<ScanInfo>

    init {
        myFilterLowercaseBitmap = BooleanArray(filter.length) {
            Character.isLowerCase(filter[it])
        }
        // Only a capacity hint, sized by the number of '*' wildcards because each one can queue
        // several alternatives.
        myScanInfos = ArrayList(filter.count { it == '*' } * 16 + 1)
        initScanInfos()
    }

    /**
     * Uses the lenient pass and collects no indices.
     */
    override fun match(text: String) = execute(text, null, true)


    /**
     * Orders texts by calculateScore, where a lower score marks the closer match.
     */
    override fun compare(i1: String, i2: String): Int {
        return calculateScore(i1).compareTo(calculateScore(i2))
    }

    /**
     * Returns the filter-to-text index pairs of the first alternative that succeeds, or null when
     * neither the strict pass nor the lenient pass matches.
     */
    fun matchingIndices(text: String): List<IdentifierMatch>? {
        val matchingChars = ArrayList<IdentifierMatch>()

        val matchesWithHumps = execute(text, matchingChars, false)
        if (matchesWithHumps) {
            return matchingChars
        }

        matchingChars.clear()
        return if (execute(text, matchingChars, true)) {
            matchingChars
        } else null
    }

    fun calculateScore(text: String): Int {
        val matches = matchingIndices(text)
        return calculateScore(filter, text, matches)
    }

    private fun initScanInfos() {
        myScanInfos.clear()
        addScanInfo(0, 0, emptyList())
    }

    /**
     * Returns true as soon as one queued alternative uses up the whole filter. When
     * matchUpperToLower is false, an uppercase filter character only matches the same uppercase
     * character.
     */
    private fun execute(text: String, matches: MutableList<IdentifierMatch>?, matchUpperToLower: Boolean): Boolean {
        if (matchSubstringIfNeeded(text, matches)) {
            return true
        }

        initScanInfos()
        if (style == Style.MiddleOfIdentifier && !filter.isEmpty()) {
            val firstFilterChar = filter[0]
            // Seeds one extra alternative for each later word start whose character equals the
            // first filter character or lowercases to it, so matching may begin inside the
            // identifier.
            var startTextIndex = nextAnyMatchingWordIndex(text, firstFilterChar, 1)
            while (startTextIndex != -1) {
                addScanInfo(0, startTextIndex, emptyList())
                startTextIndex = nextAnyMatchingWordIndex(text, firstFilterChar, startTextIndex + 1)
            }
        }

        val filterLength = filter.length
        val textLength = text.length

        while (true) {
            // Alternatives are taken from the head and removed at the end of the loop body, so
            // they are explored in the order they were queued; an empty queue means no match.
            val info = myScanInfos.firstOrNull() ?: return false
            var filterIndex = info.filterIndex
            var textIndex = info.textIndex
            var skipping = false

            while (filterIndex < filterLength && textIndex < textLength) {
                var filterChar = filter[filterIndex]
                var isLowerCase = isFilterCharLower(filterIndex)
                // A '*' is stepped over. This path keeps trying the next filter character at the
                // current text position, while every later position where that character could
                // match is queued as its own alternative.
                if (filterChar == '*') {
                    filterIndex++
                    if (filterIndex == filterLength) {
                        // A trailing '*' matches whatever text remains.
                        break
                    }
                    filterChar = filter[filterIndex]
                    isLowerCase = isFilterCharLower(filterIndex)

                    var newIndex = nextAnyMatchingIndex(text, filterChar, textIndex + 1, isLowerCase)
                    while (newIndex != -1) {
                        addScanInfo(filterIndex, newIndex, info.matchedChars)
                        newIndex = nextAnyMatchingIndex(text, filterChar, newIndex + 1, isLowerCase)
                    }
                }

                val textChar = text[textIndex]
                var newIndex = textIndex

                // After the first filter character, a jump to the next word start is queued when
                // that word begins with this character. nextMatchingWordIndex returns -1 if the
                // first word start it meets does not, and then nothing is queued.
                if (filterIndex > 0) {
                    newIndex = nextMatchingWordIndex(text, filterChar, newIndex)
                    if (newIndex > textIndex) {
                        addScanInfo(filterIndex, newIndex, info.matchedChars)
                    }
                }

                // There are three ways to match: equal characters, a lowercase filter character
                // against text of either case, or, in the lenient pass and not right after
                // skipping, an uppercase filter character against lowercase text.
                if (filterChar == textChar
                    || isLowerCase && filterChar == Character.toLowerCase(textChar)
                    || matchUpperToLower && !skipping && Character.toLowerCase(filterChar) == textChar
                ) {
                    matches?.let { info.addMatchedChar(filterIndex, textIndex) }
                    textIndex++
                    filterIndex++
                    skipping = false
                    continue
                }

                // Skip unmatched text chars.
                // If the pattern contains upper case chars, match them strictly.
                // Symbols, however, are matched literally, because they can be parts of pretty nontrivial words
                // which are difficult to type separately (e.g. class name could differ from its usage by only one symbol).
                if (filterIndex == 0 || !isFilterCharUpper(filterIndex) || isWordStart(text, textIndex) && !isSymbol(
                        filterChar
                    )
                ) {
                    // This ends the alternative. Otherwise text is skipped, so the filter "FB"
                    // passes over the "oo" in "FooBar" to reach 'B' at 3.
                    break
                }
                // Prevents the next comparison from matching an uppercase filter character to a
                // lowercase character inside the word just skipped into.
                skipping = true
                textIndex++
            }

            if (filterIndex >= filterLength) {
                if (matches != null && !info.matchedChars.isEmpty()) {
                    matches += info.matchedChars
                }

                if (style != Style.EntireIdentifier) {
                    return true
                }

                // For EntireIdentifier the text must end here, with one exception. When the last
                // matched character began a word, the rest of that word may remain. For example,
                // "FB" against "FooBar" matches 'B' at 3, and the trailing "ar" is passed over to
                // reach the end.
                if (textIndex > 0 && isWordStart(text, textIndex - 1)) {
                    while (textIndex < textLength && !isWordStart(text, textIndex)) {
                        textIndex++
                    }
                }
                if (textIndex >= textLength) {
                    return true
                }
                // The indices this failed alternative added are taken back out.
                matches?.let { it.subList(it.size - info.matchedChars.size, it.size).clear() }
            }

            // A failed or rejected alternative leaves the queue, while any alternatives it queued
            // stay behind it.
            removeScanInfo(info)
        }
    }

    /**
     * One filter position paired with the text position it matched. isAtStart marks a pair that
     * begins both strings, which calculateScore rewards.
     */
    data class IdentifierMatch(val filterIndex: Int, val textIndex: Int) {
        val isAtStart: Boolean
            get() = filterIndex == 0 && textIndex == 0
    }

    /**
     * A shortcut for the non-entire styles. A case-insensitive prefix, or a substring occurrence
     * allowed by the flags, counts as a match with consecutive indices from its start.
     */
    private fun matchSubstringIfNeeded(string: String, matches: MutableList<IdentifierMatch>?): Boolean {
        if (style == Style.EntireIdentifier) {
            return false // it'll be handled by other means
        }
        if (myFlags.contains(Flags.MatchPrefixCaseInsensitive) && string.startsWith(
                filter,
                ignoreCase = true
            )
        ) {
            matches?.let {
                for (i in 0 until filter.length) {
                    it.add(IdentifierMatch(i, i))
                }
            }
            return true
        }

        var index = -1
        if (myFlags.contains(Flags.MatchInsideCaseInsensitive)) {
            index = string.indexOf(filter, 0, ignoreCase = true)
        }
        // When both inner-search flags are set, this exact-case search runs last and its result is
        // the one used.
        if (myFlags.contains(Flags.None)) {
            index = string.indexOf(filter)
        }
        if (index != -1) {
            matches?.let {
                for (i in 0 until filter.length) {
                    it.add(IdentifierMatch(i, i + index))
                }
            }
            return true
        }
        return false
    }

    private fun isFilterCharLower(index: Int) = myFilterLowercaseBitmap[index]

    private fun isFilterCharUpper(index: Int) = !myFilterLowercaseBitmap[index]

    private fun removeScanInfo(scan: ScanInfo) = myScanInfos.remove(scan)

    private fun addScanInfo(filterIndex: Int, textIndex: Int, matchedIndexes: List<IdentifierMatch>) {
        myScanInfos.add(ScanInfo(filterIndex, textIndex, matchedIndexes))
    }

    /**
     * Finds the next position at or after startIndex that holds filterChar exactly, or that
     * lowercases to it when the filter character is lowercase; returns -1 if there is none.
     */
    private fun nextAnyMatchingIndex(text: String, filterChar: Char, startIndex: Int, isLowerCase: Boolean): Int {
        val length = text.length
        for (i in startIndex until length) {
            if (text[i] == filterChar) return i
            if (isLowerCase && text[i].toLowerCase() == filterChar) return i
        }
        return -1
    }

    /**
     * Walks forward to the first word start and returns it only if it equals filterChar or
     * lowercases to it, otherwise -1. A symbol equal to filterChar found before that word start is
     * returned at once.
     */
    private fun nextMatchingWordIndex(
        text: String,
        filterChar: Char,
        startIndex: Int
    ): Int {
        val length = text.length
        (startIndex until length)
            .map { it to text[it] }
            .forEach { (i, charAtIndex) ->
                if (isWordStart(text, i, charAtIndex)) {
                    return if (charAtIndex == filterChar || Character.toLowerCase(charAtIndex) == filterChar) {
                        i
                    } else -1
                } else if (charAtIndex == filterChar && isSymbol(charAtIndex)) {
                    return i
                }
            }
        return -1
    }

    /**
     * Works like nextMatchingWordIndex, but keeps looking past word starts that don't match
     * instead of giving up.
     */
    private fun nextAnyMatchingWordIndex(text: String, filterChar: Char, startIndex: Int): Int {
        val length = text.length
        (startIndex until length)
            .map { it to text[it] }
            .forEach { (i, charAtIndex) ->
                if (isWordStart(text, i, charAtIndex)) {
                    if (charAtIndex == filterChar || Character.toLowerCase(charAtIndex) == filterChar) {
                        return i
                    }
                } else if (charAtIndex == filterChar && isSymbol(charAtIndex)) {
                    return i
                }
            }
        return -1
    }

    /**
     * A word starts at index 0, at an uppercase character, or right after a symbol, so in
     * "foo_bar" the 'b' begins a word.
     */
    private fun isWordStart(text: String, index: Int): Boolean {
        return index == 0 || Character.isUpperCase(text[index]) || isSymbol(text[index - 1])
    }

    private fun isWordStart(text: String, index: Int, charAtIndex: Char): Boolean {
        return index == 0 || Character.isUpperCase(charAtIndex) || isSymbol(text[index - 1])
    }

    /**
     * Dot, underscore, whitespace, the tab-to-carriage-return range, no-break space, next-line and
     * printable ASCII punctuation all count as symbols; letters and digits do not.
     */
    private fun isSymbol(c: Char): Boolean {
        if (c == '.' || c == '_') {
            return true
        }
        if (hardSpaceAndEdgeCases(c)) {
            return true
        }
        if (Character.isWhitespace(c)) {
            return true
        }
        if (!Character.isLetter(c)) {
            return !Character.isDigit(c) && c.code >= 33 && c.code <= 126
        }
        return false
    }

    private fun hardSpaceAndEdgeCases(c: Char) = c == ' ' || '\t'.code <= c.code && c.code <= '\r'.code || c == '\u00A0' || c == '\u0085'

    enum class Style {
        BeginningOfIdentifier, EntireIdentifier, MiddleOfIdentifier
    }

    enum class Flags {
        None, MatchPrefixCaseInsensitive, MatchInsideCaseInsensitive
    }

    companion object {
        /**
         * Lower is better. Each exactly equal character gives -15, and each gap adds its width. A
         * first match not at the text start adds 50 plus its position. The distance from the last
         * match to the end is added. A gap-free run from the start to the last character earns
         * -100. For the filter "ab", the text "ab" scores -15-15+1-100 = -129, and "xab" scores
         * -15+51-15+1 = 22.
         */
        private fun calculateScore(filter: String, text: String, matches: List<IdentifierMatch>?): Int {
            if (matches == null || matches.isEmpty()) {
                return 0
            }

            var score = 0
            var prevIndex = -1
            var haveGap = false

            for (match in matches) {
                if (text[match.textIndex] == filter[match.filterIndex]) {
                    score -= 15
                }

                if (prevIndex != -1) {
                    if (match.textIndex - prevIndex != 1) {
                        haveGap = true
                        score += match.textIndex - prevIndex
                    }
                } else if (match.textIndex != 0) {
                    score += 50 + match.textIndex
                    haveGap = true
                }

                prevIndex = match.textIndex
            }

            score += text.length - prevIndex
            if (prevIndex == text.length - 1 && matches.first().isAtStart && !haveGap) {
                score -= 100
            }

            return score
        }
    }

    /**
     * A resume point: where to continue in the filter and in the text, plus the pairs matched on
     * the way. addMatchedChar replaces the list with a new one, so lists already handed to
     * alternatives queued earlier stay unchanged.
     */
    private class ScanInfo(val filterIndex: Int, val textIndex: Int, var matchedChars: List<IdentifierMatch>) {
        fun addMatchedChar(filterIndex: Int, textIndex: Int) {
            matchedChars += IdentifierMatch(filterIndex, textIndex)
        }
    }
}
