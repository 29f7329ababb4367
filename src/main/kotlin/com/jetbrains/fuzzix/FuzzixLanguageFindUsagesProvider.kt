/*
 * Find-usages contract for a language. getDeclaration picks the declaration at a caret offset in a
 * file's text. findUsagesInFile and findUsages take that Declaration type, returning positions for
 * one file or a flow of per-file results.
 */
package com.jetbrains.fuzzix

import kotlinx.coroutines.flow.Flow

interface FuzzixLanguageFindUsagesProvider {
  suspend fun getDeclaration(fileId: IndexedFileId, text: String, caret: Int): Declaration?

  suspend fun findUsagesInFile(index: IndexedStubs, indexedFs: IndexedFs, fileId: IndexedFileId, text: String, declaration: Declaration): List<TextPosition>?

  suspend fun findUsages(index: IndexedStubs, indexedFs: IndexedFs, declaration: Declaration): Flow<FindUsagesInFile>?
}
