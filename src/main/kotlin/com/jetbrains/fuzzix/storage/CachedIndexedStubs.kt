/*
 * Serves file stubs and index lookups from one or more storage roots, and turns stored bytes into
 * objects through an IndexCache. For each root and index, loadTablesImpl walks the IndexedTree
 * nodes level by level, starting at the root's tree key. It collects each node's SHTable list, and
 * mergeTables folds the small tables into one. The result is memoized in a concurrent map keyed by
 * root and index. containsKey, allKeys and lookup hash the key with fuzzixHash and probe those
 * tables, and lookup then reads stubs from storage by file hash; close empties the memoized
 * tables.
 */
package com.jetbrains.fuzzix.storage

import com.jetbrains.fuzzix.FileIdAndStub
import com.jetbrains.fuzzix.FileStub
import com.jetbrains.fuzzix.FileStubDescriptor
import com.jetbrains.fuzzix.FileStubIndexDescriptor
import com.jetbrains.fuzzix.IndexKey
import com.jetbrains.fuzzix.IndexTreeKey
import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.IndexedRootId
import com.jetbrains.fuzzix.IndexedStubs
import com.jetbrains.fuzzix.IndexFileKey
import com.jetbrains.fuzzix.cache.IndexCache
import com.jetbrains.fuzzix.core.IndexedTree
import com.jetbrains.fuzzix.core.SHTable
import com.jetbrains.fuzzix.util.fuzzixHash

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class CachedIndexedStubs(
    private val roots: List<RootDefinition>,
    private val cache: IndexCache = IndexCache.None,
    private val lookupListener: IndexLookupListener = IndexLookupListener.`null`
) : IndexedStubs {
    /**
     * Memoized table lists per root and index, filled lazily by the private shTables and emptied
     * by close.
     */
    private val shTables = ConcurrentHashMap<SHTablesCacheKey, List<SHTable>>()

    class RootDefinition(
        val rootId: IndexedRootId,
        val treeKey: IndexTreeKey,
        val storage: StorageMap
    )

    /**
     * A data class, so that an equal root id and an equal descriptor reach the same memoized
     * entry.
     */
    private data class SHTablesCacheKey(val rootId: IndexedRootId, val indexDescriptor: FileStubIndexDescriptor)

    private fun root(rootId: IndexedRootId): RootDefinition {
        // Linear search over roots; an id that is not registered throws IllegalStateException
        // through error.
        return roots.firstOrNull { it.rootId == rootId } ?: error("Root $rootId not registered")
    }

    override suspend fun getStub(descriptor: FileStubDescriptor, fileId: IndexedFileId): FileStub? {
        val key = fileId.file.asMapKey()
        // On a cache hit, storage is not read and the listener is not called.
        val cached: FileStub? = cache.get(descriptor.stubId, key)
        if (cached != null) {
            return cached
        }

        val storage = root(fileId.root).storage
        // storage.get takes a list of keys and returns a map, so a file with no stored stub gives
        // null, and getStub returns null.
        val stubBytes = storage.get(descriptor.stubId, listOf(key))[key]
        if (stubBytes != null) {
            lookupListener.onLoadFileStubs(1, stubBytes.size)
            return cacheDeserializedStub(fileId, descriptor, stubBytes)
        }
        return null
    }

    private fun cacheDeserializedStub(fileId: IndexedFileId, descriptor: FileStubDescriptor, stubBytes: ByteArray): FileStub {
        // The deserializer runs only when the cache has no entry for this stub id and file key;
        // the byte size is passed to the cache with the entry.
        return cache.getOrPut(descriptor.stubId, fileId.file.asMapKey(), stubBytes.size) {
            deserializeStub(descriptor, stubBytes)
        }
    }

    override suspend fun containsKey(indexDescriptor: FileStubIndexDescriptor, key: IndexKey): Boolean {
        val keyHash = fuzzixHash(key.bytes)
        for (root in roots) {
            // Membership is decided by key hash alone; the search stops at the first root whose
            // tables contain the hash.
            if (shTables(root, indexDescriptor).any { it.containsKey(keyHash) }) {
                return true
            }
        }
        return false
    }

    override suspend fun allKeys(indexDescriptor: FileStubIndexDescriptor): Set<IndexKey> {
        // This check runs only when JVM assertions are enabled.
        assert(indexDescriptor.keysIndex) { "Index must have keysIndex" }
        val allKeys = HashSet<IndexKey>()
        for (root in roots) {
            val shTables = shTables(root, indexDescriptor)
            // The keys stored in the keys index are kept only if their hash appears in this root's
            // tables; the set joins the results of all roots.
            allKeys += root.storage.allKeys(indexDescriptor.keysIndexId).mapNotNull { key ->
                if (shTables.any { it.containsKey(key.hash) }) IndexKey(key.bytes) else null
            }
        }
        return allKeys
    }

    override suspend fun <T: FileStub> lookup(indexDescriptor: FileStubIndexDescriptor, key: IndexKey): Flow<FileIdAndStub<T>> {
        // The listener fires when lookup is called, before the flow is collected; the flow body is
        // cold and runs again on each collection.
        lookupListener.onKeyLookup(key)
        val keyHash = fuzzixHash(key.bytes)

        return flow {
            for (root in roots) {
                for (shTable in shTables(root, indexDescriptor)) {
                    // load gives the file hashes recorded for the key hash, and getByHash may
                    // return several file entries for one hash; each entry is emitted.
                    for (fileHash in shTable.load(keyHash)) {
                        val fileStubs = root.storage.getByHash(indexDescriptor.stub.stubId, fileHash)
                        for ((fileIdKey, fileStubBytes) in fileStubs) {
                            val fileId = IndexedFileId(root.rootId, IndexFileKey.fromBytes(fileIdKey.bytes))
                            // The cast is unchecked, so a mismatched T surfaces only where the
                            // caller uses the stub.
                            @Suppress("UNCHECKED_CAST")
                            emit(FileIdAndStub(fileId, cacheDeserializedStub(fileId, indexDescriptor.stub, fileStubBytes) as T))
                        }
                    }
                }
            }
        }
    }

    suspend fun shTables(rootId: IndexedRootId, indexDescriptor: FileStubIndexDescriptor): List<SHTable> {
        return shTables(root(rootId), indexDescriptor)
    }

    suspend fun hasIndex(rootId: IndexedRootId, indexDescriptor: FileStubIndexDescriptor): Boolean {
        // Fast path when the tables are already memoized; otherwise only the top tree is loaded,
        // not the whole walk.
        if (shTables.containsKey(SHTablesCacheKey(rootId, indexDescriptor))) {
            return true
        }
        val rootDefinition = root(rootId)
        val tree = loadTrees(rootDefinition, listOf(rootDefinition.treeKey), indexDescriptor)
        return tree.containsKey(rootDefinition.treeKey)
    }

    override fun close() {
        shTables.clear()
    }

    private suspend fun shTables(root: RootDefinition, indexDescriptor: FileStubIndexDescriptor): List<SHTable> {
        val cacheKey = SHTablesCacheKey(root.rootId, indexDescriptor)
        // Concurrent callers may both load, but putIfAbsent keeps the first list stored, so every
        // caller returns that same instance.
        return shTables[cacheKey] ?: loadTablesImpl(root, indexDescriptor).let { shTables.putIfAbsent(cacheKey, it) ?: it }
    }

    private suspend fun loadTrees(root: RootDefinition, ids: List<IndexTreeKey>, indexDescriptor: FileStubIndexDescriptor): Map<IndexTreeKey, IndexedTree> {
        val loadedTrees = hashMapOf<IndexTreeKey, IndexedTree>()
        // Splits ids into trees already cached, which go straight to the result, and keys that
        // still need a storage read.
        val uncachedKeys = ids.mapNotNull { key ->
            val cachedTree: IndexedTree? = cache.get(indexDescriptor.indexId, key.asMapKey())
            if (cachedTree != null) {
                loadedTrees[key] = cachedTree
                null
            } else {
                key
            }
        }
        if (uncachedKeys.isEmpty()) {
            return loadedTrees
        }

        val stored = root.storage.get(indexDescriptor.indexId, uncachedKeys.map { it.asMapKey() })
        for (treeKey in uncachedKeys) {
            // Keys absent from storage are left out of the result, and the caller treats them as
            // missing trees.
            val treeBytes = stored[treeKey.asMapKey()] ?: continue
            val tree = cache.getOrPut(indexDescriptor.indexId, treeKey.asMapKey(), treeBytes.size) {
                IndexedTree.deserialize(treeBytes)
            }
            loadedTrees[treeKey] = tree
        }
        // Reports how many trees were fetched and their total bytes; this is reached only when
        // some key was uncached.
        lookupListener.onLoadSHTables(indexDescriptor, stored.size, stored.values.sumOf { it.size })
        return loadedTrees
    }

    override fun fork(): IndexedStubs {
        return super.fork()
    }

    private suspend fun loadTablesImpl(root: RootDefinition, indexDescriptor: FileStubIndexDescriptor): List<SHTable> {
        // Example: a root tree with children A and B; pass one loads the root and sets dirs to [A,
        // B], and pass two loads A and B in one storage call. The loop ends when a level has no
        // children.
        var dirs = listOf(root.treeKey)
        val allSHTables = mutableListOf<SHTable>()
        var depth = 0

        do {
            depth++
            val loadedTrees = loadTrees(root, dirs, indexDescriptor)
            dirs = dirs.flatMap { dir ->
                val tree = loadedTrees[dir]
                if (tree == null) {
                    // A missing tree is reported and its branch is pruned, so the walk continues
                    // with the other dirs.
                    lookupListener.onMissingTree(indexDescriptor, root.rootId, dir)
                    emptyList()
                } else {
                    if (!tree.files.isEmpty()) {
                        allSHTables += tree.files
                    }
                    tree.children
                }
            }
        } while (dirs.isNotEmpty())

        return mergeTables(root, indexDescriptor, allSHTables)
    }

    private fun mergeTables(root: RootDefinition, indexDescriptor: FileStubIndexDescriptor, allSHTables: MutableList<SHTable>): MutableList<SHTable> {
        val tables = mutableListOf<SHTable>()
        val toMerge = mutableListOf<SHTable>()

        // Empty tables are dropped; tables with at most 1024 entries are queued for merging.
        for (table in allSHTables.asSequence().filterNot { it.isEmpty() }) {
            if (isSmallTable(table)) {
                toMerge.add(table)
            } else {
                tables.add(table)
            }
        }
        // Example: three small tables become one merged table, cached under the root tree key plus
        // ":mergedTables" with their summed byte sizes; a single small table is kept as it is.
        when (toMerge.size) {
            0 -> {}
            1 -> tables.addAll(toMerge)
            else -> tables.add(cache.getOrPut(indexDescriptor.indexId, StorageMap.Key(root.treeKey.toBytes() + ":mergedTables".toByteArray()), toMerge.sumOf { it.sizeInBytes() }) {
                SHTable.merge(toMerge)
            })
        }
        return tables
    }

    companion object {
        /**
         * Size threshold, counted in table entries as given by size.
         */
        private fun isSmallTable(table: SHTable) = table.size <= 1024
    }
}
