/*
 * Holds one file's id, its text and the usage positions found in it.
 */
package com.jetbrains.fuzzix

class FindUsagesInFile(
  val fileId: IndexedFileId,
  val text: String,
  val locations: List<TextPosition>
) {}
