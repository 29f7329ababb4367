/*
 * Adds a position test for navigation references.
 */
package com.jetbrains.fuzzix

fun NavigationReference.contains(position: Int): Boolean {
    // Both ends are inclusive: offset 5 with length 3 matches positions 5 through 8.
    return offset <= position && position <= offset + length
}
