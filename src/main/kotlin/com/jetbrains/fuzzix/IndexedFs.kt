/*
 * Abstract file system over indexed roots. Each root has a tree key, which lists into subdirectory
 * and file keys, and file contents load as text.
 */
package com.jetbrains.fuzzix

interface IndexedFs {
  val roots: List<IndexedRoot>

  suspend fun findFile(root: IndexedRootId, path: String): IndexFileKey?

  suspend fun list(root: IndexedRootId, tree: IndexTreeKey): Directory?

  suspend fun contents(root: IndexedRootId, file: IndexFileKey): String?

  class Directory(
    val subDirs: List<IndexTreeKey>,
    val files: List<IndexFileKey>
  )

  class IndexedRoot(
    val id: IndexedRootId,
    val tree: IndexTreeKey,
  )

  companion object {
    const val SEPARATOR = "/"
  }
}
