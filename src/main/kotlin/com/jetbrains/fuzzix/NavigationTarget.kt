/*
 * Names a destination: an indexed file plus a position within it.
 */
package com.jetbrains.fuzzix

data class NavigationTarget(val file: IndexedFileId, val coords: TextPosition)
