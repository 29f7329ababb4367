/*
 * Go-to-definition contract. getReferences lists the navigation references in a file's text, and
 * resolveReference turns a caret offset into a flow of targets.
 */
package com.jetbrains.fuzzix

import kotlinx.coroutines.flow.Flow

interface FuzzixLanguageGotoDefinitionProvider {

  suspend fun getReferences(index: IndexedStubs, fileId: IndexedFileId, text: String): List<NavigationReference>?

  suspend fun resolveReference(index: IndexedStubs, indexedFs: IndexedFs, fileId: IndexedFileId, text: String, caret: Int): Flow<NavigationTarget>?
}
