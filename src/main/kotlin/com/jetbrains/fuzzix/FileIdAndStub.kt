/*
 * Pairs a stub of a specific FileStub subtype with the file it describes.
 */
package com.jetbrains.fuzzix

data class FileIdAndStub<T : FileStub>(
  val fileId: IndexedFileId,
  val stub: T
)
