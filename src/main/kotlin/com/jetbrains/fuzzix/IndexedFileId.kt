package com.jetbrains.fuzzix

data class IndexedFileId(
  val root: IndexedRootId,
  val file: IndexFileKey,
) {
  fun getFullPath() = file.fullPath
  /**
   * Returns the text after the last slash, or the whole path when it has no slash.
   */
  fun getFileName() = file.fullPath.substringAfterLast("/")
}
