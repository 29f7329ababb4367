/*
 * Holds a span, given as start offset plus length, tagged with its reference kind.
 */
package com.jetbrains.fuzzix

data class NavigationReference(val offset: Int, val length: Int, val type: NavigationReferenceType)
