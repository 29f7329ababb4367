/*
 * Declares a storage contract in which every call suspends: file stubs are read in batches and
 * written one at a time under a FileStubDescriptor, while index keys and indexed trees are kept
 * under a FileStubIndexDescriptor.
 */
package com.jetbrains.fuzzix.indexer

import com.jetbrains.fuzzix.FileStub
import com.jetbrains.fuzzix.FileStubDescriptor
import com.jetbrains.fuzzix.FileStubIndexDescriptor
import com.jetbrains.fuzzix.IndexFileKey
import com.jetbrains.fuzzix.IndexKey
import com.jetbrains.fuzzix.IndexTreeKey
import com.jetbrains.fuzzix.core.IndexedTree

/**
 * Stubs are stored per file and indexed trees per tree key, each under its descriptor. Every
 * method suspends.
 */
internal interface IndexedStubsStorage {

  /**
   * Batch read that returns stubs keyed by the requested file keys.
   */
  suspend fun getStubs(descriptor: FileStubDescriptor, files: List<IndexFileKey>): Map<IndexFileKey, FileStub>

  suspend fun putStub(descriptor: FileStubDescriptor, file: IndexFileKey, stub: FileStub)

  suspend fun addKeys(descriptor: FileStubIndexDescriptor, keys: List<IndexKey>)

  /**
   * Trees are looked up by IndexTreeKey, not by the IndexKey values given to addKeys.
   */
  suspend fun getTrees(descriptor: FileStubIndexDescriptor, keys: List<IndexTreeKey>): Map<IndexTreeKey, IndexedTree>

  suspend fun putTree(descriptor: FileStubIndexDescriptor, treeKey: IndexTreeKey, tree: IndexedTree)

}
