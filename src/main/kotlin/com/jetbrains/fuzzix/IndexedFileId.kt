/*
 * Locates a file within a root; fileName is the last path segment after "/".
 */
package com.jetbrains.fuzzix

data class IndexedFileId(
  val root: IndexedRootId,
  val file: IndexFileKey,
) {
  val fullPath get() = file.fullPath
  val fileName get() = file.fullPath.substringAfterLast(IndexedFs.SEPARATOR)
}
