/*
 * Lists the two reference kinds, each paired with a one-letter character code.
 */
package com.jetbrains.fuzzix

enum class NavigationReferenceType(val char: Char) {
    Reference('R'),
    Declaration('D'),
}
