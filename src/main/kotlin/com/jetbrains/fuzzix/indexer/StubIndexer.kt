/*
 * Incrementally builds, for one indexed root, a stored tree per stub index and directory,
 * recomputing only the indices that storage does not yet hold. index finds the dirty indices of
 * the starting tree, then TreeIndexer walks directories depth-first: each subdirectory is
 * revisited only with the indices it lacks, file stubs are taken from storage or built by the
 * file's language provider, and each dirty index gets a composed tree for the directory. Child
 * trees must be stored before the parent composes, because composition reads them back from
 * storage. Progress is told which trees and files were reused and which were loaded.
 */
package com.jetbrains.fuzzix.indexer

import com.jetbrains.fuzzix.FileStub
import com.jetbrains.fuzzix.FileStubDescriptor
import com.jetbrains.fuzzix.FileStubIndexDescriptor
import com.jetbrains.fuzzix.FuzzixLanguageProvider
import com.jetbrains.fuzzix.IndexFileKey
import com.jetbrains.fuzzix.IndexKey
import com.jetbrains.fuzzix.IndexTreeKey
import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.IndexedFs
import com.jetbrains.fuzzix.IndexedRootId
import com.jetbrains.fuzzix.contents
import com.jetbrains.fuzzix.core.EmptySHTable
import com.jetbrains.fuzzix.core.IndexedTree
import com.jetbrains.fuzzix.core.SHTable
import kotlin.coroutines.cancellation.CancellationException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class StubIndexer(
  private val storage: IndexedStubsStorage,
  private val fs: IndexedFs,
  private val allDescriptors: List<FileStubDescriptor>,
  private val langSelector: (String) -> FuzzixLanguageProvider?,
) {
  companion object {
    val log: Logger = LoggerFactory.getLogger(StubIndexer::class.java)
  }

  /**
   * Returns false without touching storage when every index already has a tree for this key;
   * otherwise one ContentBombProtector serves the whole walk.
   */
  suspend fun index(rootId: IndexedRootId, tree: IndexTreeKey, progress: IndexBuildProgress): Boolean {
    val dirtyIndices = dirtyIndices(tree)
    if (dirtyIndices.isEmpty()) return false
    val bomb = ContentBombProtector()
    TreeIndexer(rootId, progress, bomb).updateTreeRecursively(tree, dirtyIndices)
    return true
  }

  // Indices that have no stored tree for the given tree key yet.
  suspend fun dirtyIndices(tree: IndexTreeKey): Set<FileStubIndexDescriptor> {
    // Descriptors may share an index, and the set keeps each index once.
    val dirtyIndices = allDescriptors.flatMap { it.indices }.toMutableSet()

    // Iterates over a copy because removing from the set being iterated would throw
    // ConcurrentModificationException.
    for (descriptor in dirtyIndices.toList()) {
      val allTrees = storage.getTrees(descriptor, listOf(tree))
      if (tree in allTrees) {
        dirtyIndices.remove(descriptor)
      }
    }

    return dirtyIndices
  }

  private inner class TreeIndexer(
    val rootId: IndexedRootId,
    val progress: IndexBuildProgress,
    val bombProtection: ContentBombProtector,
  ) {
    suspend fun updateTreeRecursively(treeId: IndexTreeKey, dirtyIndices: Set<FileStubIndexDescriptor>) {
      // The listing is asserted non-null, so a directory that fs cannot list throws
      // NullPointerException.
      val directory = progress.loadTree(treeId) { fs.list(rootId, treeId)!! }

      // Subdirectories rejected by the protector are neither visited nor passed to composition, so
      // they are absent from this directory's trees.
      val subDirs = directory.subDirs.filter { bombProtection.canProcess(it) }
      if (subDirs.isNotEmpty()) {
        // For each sub-directory, collect the indices that have no stored tree for it.
        val subDirDirtyIndices = HashMap<IndexTreeKey, HashSet<FileStubIndexDescriptor>>()
        // Example: dirty {A, B}, subdirectories {x, y}, A stored for x only; x gets {B} and y gets
        // {A, B}. A subdirectory stored for every dirty index gets no entry.
        for (index in dirtyIndices) {
          val dirsWithIndex = storage.getTrees(index, subDirs)
          for (dir in subDirs) {
            if (dir !in dirsWithIndex)
              subDirDirtyIndices.getOrPut(dir) { HashSet() }.add(index)
          }
        }

        for (dir in subDirs) {
          val dirtyIndicesForDir = subDirDirtyIndices[dir] ?: emptySet()
          // Its stored trees stay as they are; only progress is notified.
          if (dirtyIndicesForDir.isEmpty()) {
            progress.reuseTree(dir)
          }
          else {
            updateTreeRecursively(treeId = dir, dirtyIndicesForDir)
          }
        }
      }

      // Only files whose language feeds a dirty index get stubs; other files contribute no keys.
      val fileStubs = directory.files.stubsForFiles(dirtyIndices)

      val indexKeys = HashMap<FileStubIndexDescriptor, HashMap<IndexFileKey, Set<IndexKey>>>()
      for ((fid, stubs) in fileStubs) {
        for (stub in stubs.values) {
          for ((index, keys) in stub.keys()) {
            indexKeys.getOrPut(index) { HashMap() }[fid] = keys
            // Key indices also record their keys in storage, apart from the per-file table.
            if (index.keysIndex) {
              storage.addKeys(index, keys.toList())
            }
          }
        }
      }

      // Every dirty index gets a tree here, empty when no file has keys for it, so this directory
      // is not dirty for it next time.
      for (index in dirtyIndices) {
        val filesStubbedWithIndex = indexKeys[index]?.let { filesWithKeys ->
          SHTable.compose(filesWithKeys.keys.toList()) { filesWithKeys[it] }
        } ?: EmptySHTable

        // The subdirectory trees read here were just stored by the recursion or were already
        // present.
        val indexTree = IndexedTree.compose(subDirs, filesStubbedWithIndex) { dirs ->
          storage.getTrees(index, dirs)
        }

        storage.putTree(index, treeId, indexTree)
      }
    }

    private suspend fun List<IndexFileKey>.stubsForFiles(
      dirtyIndices: Set<FileStubIndexDescriptor>,
    ): Map<IndexFileKey, Map<FileStubDescriptor, FileStub>> {
      if (isEmpty()) return emptyMap()

      val result = HashMap<IndexFileKey, Map<FileStubDescriptor, FileStub>>()

      // Group files by language, keeping only those whose language produces a dirty index.
      val byLang = HashMap<FuzzixLanguageProvider, ArrayList<IndexFileKey>>()
      for (file in this) {
        // Files with no language provider are skipped.
        val lang = langSelector(file.fullPath) ?: continue
        val isDirty = lang.stubDescriptor.flatMap { it.indices }.any { it in dirtyIndices }
        if (!isDirty) continue
        byLang.getOrPut(lang) { ArrayList() }.add(file)
      }

      for ((lang, files) in byLang) {
        result.putAll(stubsForFiles(lang, files))
      }

      return result
    }

    private suspend fun stubsForFiles(
      provider: FuzzixLanguageProvider,
      files: List<IndexFileKey>,
    ): Map<IndexFileKey, Map<FileStubDescriptor, FileStub>> {
      if (files.isEmpty()) return emptyMap()

      val stubsForFiles = HashMap<IndexFileKey, HashMap<FileStubDescriptor, FileStub>>()

      for (descriptor in provider.stubDescriptor) {
        val stubs = storage.getStubs(descriptor, files)
        for ((file, stub) in stubs) {
          stubsForFiles.getOrPut(file) { HashMap() }[descriptor] = stub
        }
      }

      val result = HashMap<IndexFileKey, Map<FileStubDescriptor, FileStub>>()

      for (file in files) {
        val stubs = stubsForFiles[file] ?: emptyMap()
        // A file with all its stubs already stored is reused without reading its content.
        val missingStubs = provider.stubDescriptor.filterNot { it in stubs }
        if (missingStubs.isEmpty()) {
          progress.reuseFile(file)
          result[file] = stubs
          continue
        }

        // When no content is returned, the file gets no stubs and no result entry.
        val content = progress.loadFile(file) { fs.contents(IndexedFileId(rootId, file)) } ?: continue
        // A build failure is logged and only that file is dropped, so the remaining files are
        // still indexed; a cancellation stops the indexing.
        try {
          val allStubs = provider.buildStub(IndexedFileId(rootId, file), content)
          for ((descriptor, stub) in allStubs) {
            // Only stubs missing from storage are written, but the result holds every stub just
            // built.
            if (descriptor in missingStubs) {
              storage.putStub(descriptor, file, stub)
            }
          }

          result[file] = allStubs
        } catch (e: CancellationException) {
          throw e
        } catch (e: Throwable) {
          log.error("Error building index for file ${IndexedFileId(rootId, file).fullPath}", e)
        }
      }
      return result
    }
  }
}
