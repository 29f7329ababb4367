/*
 * Builds, converts and combines SyntaxRange values as half-open ranges, where end is start plus
 * length and is excluded.
 */
@file:JvmName("SyntaxRangeKt")

package com.jetbrains.fuzzix.util

val SyntaxRange.end: Int
    get() = start + length


/* Constructors */


fun rangeOf(start: Int, length: Int): SyntaxRange {
    require(start >= 0)
    require(length >= 0)
    return SyntaxRange(start, length)
}

/**
 * IntRange includes both ends, so 3..5 becomes start 3 and length 3, and an empty range such as
 * 5..4 gives length 0; none of the non-negative checks are applied here.
 */
fun rangeOf(r: IntRange): SyntaxRange = SyntaxRange(r.first, r.last - r.first + 1)

// range from start (inclusive) to end (exclusive)
fun rangeBetween(start: Int, end: Int): SyntaxRange {
    require(start >= 0)
    require(end >= start)
    return SyntaxRange(start, end - start)
}

fun IntRange.toSyntaxRange(): SyntaxRange {
    return rangeOf(this)
}

fun SyntaxRange.toRange(): IntRange {
    return IntRange(this.start, this.start + this.length - 1)
}


/* Operations */


infix fun SyntaxRange.intersectsStrict(other: SyntaxRange): Boolean {
    // Ranges that only touch, such as [0,3) and [3,5), do not count as intersecting.
    return maxOf(this.start, other.start) < minOf(this.end, other.end)
}

fun SyntaxRange.shift(delta: Int): SyntaxRange {
    return SyntaxRange(this.start + delta, this.length)
}

fun SyntaxRange.coerce(limits: SyntaxRange): SyntaxRange {
    val start = maxOf(this.start, limits.start)
    val end = minOf(this.end, limits.end)
    return SyntaxRange(start, end - start)
}

fun SyntaxRange.contains(other: SyntaxRange): Boolean {
    return (this.start <= other.start) && (this.end >= other.end)
}

operator fun SyntaxRange.contains(offset: Int): Boolean {
    return (this.start <= offset) && (offset < this.end)
}

fun SyntaxRange.isEmpty(): Boolean = length <= 0

fun SyntaxRange.isNotEmpty(): Boolean = length > 0

fun SyntaxRange.subtractAll(ranges: Collection<SyntaxRange>): List<SyntaxRange> {
    val result = arrayListOf<SyntaxRange>()
    var pos = start
    // Cuts are walked by start, with pos marking the end of the text covered so far, so
    // overlapping cuts are handled and each gap before a cut is kept; for example, [0,10) minus
    // [2,4) and [3,6) gives [0,2) and [6,10).
    for (range in ranges.sortedBy { it.start }) {
        tryAddToResult(result, pos, minOf(range.start, end))
        pos = maxOf(range.end, pos)
    }
    tryAddToResult(result, pos, end)

    return result
}

private fun tryAddToResult(result: ArrayList<SyntaxRange>, start: Int, end: Int) {
    if (start < end) {
        result.add(SyntaxRange(start, end - start))
    }
}
