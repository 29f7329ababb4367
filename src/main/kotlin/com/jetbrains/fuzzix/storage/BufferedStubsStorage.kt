/*
 * Buffers serialized stubs, index trees and keys-only index keys in memory in front of a
 * StorageMap and writes them out in batches. Each put adds the serialized byte count to a running
 * size and calls flush(false), which writes all three buffers to the map and clears them once size
 * reaches maxBufferSize. The public flush() forces this write. Reads check the buffer first and
 * fetch only the remaining keys from the map, so unflushed writes are still visible. Whatever is
 * buffered after the last put reaches the map only through flush().
 */
package com.jetbrains.fuzzix.storage

import com.jetbrains.fuzzix.FileStub
import com.jetbrains.fuzzix.FileStubDescriptor
import com.jetbrains.fuzzix.FileStubIndexDescriptor
import com.jetbrains.fuzzix.IndexFileKey
import com.jetbrains.fuzzix.IndexKey
import com.jetbrains.fuzzix.IndexTreeKey
import com.jetbrains.fuzzix.core.IndexedTree
import com.jetbrains.fuzzix.indexer.IndexedStubsStorage

internal class BufferedStubsStorage(
    private val map: StorageMap,
    private val maxBufferSize: Int = 10_000_000
) : IndexedStubsStorage {

    /**
     * Approximate buffered byte count, compared against maxBufferSize and reset only by a flush;
     * an overwrite of the same key adds the new size without subtracting the old one.
     */
    private var size = 0

    /**
     * Pending stub writes per descriptor, keyed by file key bytes; a later put for the same key
     * replaces the earlier value.
     */
    private val bufStubs = HashMap<FileStubDescriptor, HashMap<StorageMap.Key, ByteArray>>()
    private val bufTrees = HashMap<FileStubIndexDescriptor, HashMap<StorageMap.Key, ByteArray>>()

    /**
     * Keys for keys-only indexes, held as a set so a repeated key is written once.
     */
    private val bufKeys = HashMap<FileStubIndexDescriptor, HashSet<StorageMap.Key>>()

    override suspend fun getStubs(descriptor: FileStubDescriptor, files: List<IndexFileKey>): Map<IndexFileKey, FileStub> {
        val result = HashMap<IndexFileKey, FileStub>()
        val keysToRequire = ArrayList<IndexFileKey>()

        files.forEach { key ->
            bufStubs[descriptor]?.get(key.asMapKey())?.also {
                // A buffered value wins over the map's copy because it has not been flushed yet.
                result[key] = deserializeStub(descriptor, it)
            } ?: keysToRequire.add(key)
        }

        if (keysToRequire.isNotEmpty()) {
            val loaded = map.get(descriptor.stubId, keysToRequire.map { it.asMapKey() })
            // Result keys are rebuilt from the returned key bytes rather than taken from the
            // request list.
            loaded.forEach { (k, v) ->
                result[IndexFileKey.fromBytes(k.bytes)] = deserializeStub(descriptor, v)
            }
        }

        return result
    }

    override suspend fun putStub(descriptor: FileStubDescriptor, file: IndexFileKey, stub: FileStub) {
        val key = file.asMapKey()
        val value = serializeStub(descriptor, stub)

        bufStubs.getOrPut(descriptor) { HashMap() }[key] = value
        size += key.bytes.size + value.size

        flush(false)
    }

    override suspend fun addKeys(descriptor: FileStubIndexDescriptor, keys: List<IndexKey>) {
        // The check runs only when JVM assertions are enabled.
        assert(descriptor.keysIndex)

        val set = bufKeys.getOrPut(descriptor) { HashSet() }
        set.addAll(keys.map { StorageMap.Key(it.bytes) })

        // Every key passed in is counted, even one already in the set; adding the same 8-byte key
        // twice adds 16.
        size += keys.sumOf { it.bytes.size }

        flush(false)
    }

    override suspend fun getTrees(
        descriptor: FileStubIndexDescriptor,
        keys: List<IndexTreeKey>
    ): Map<IndexTreeKey, IndexedTree> {
        val result = HashMap<IndexTreeKey, IndexedTree>()
        val keysToRequire = ArrayList<IndexTreeKey>()

        keys.forEach { key ->
            bufTrees[descriptor]?.get(key.asMapKey())?.also {
                result[key] = IndexedTree.deserialize(it)
            } ?: keysToRequire.add(key)
        }

        if (keysToRequire.isNotEmpty()) {
            val loaded = map.get(descriptor.indexId, keysToRequire.map { it.asMapKey() })
            loaded.forEach { (k, v) ->
                result[IndexTreeKey.fromBytes(k.bytes)] = IndexedTree.deserialize(v)
            }
        }

        return result
    }

    override suspend fun putTree(descriptor: FileStubIndexDescriptor, treeKey: IndexTreeKey, tree: IndexedTree) {
        val key = treeKey.asMapKey()

        val value = IndexedTree.serialize(tree)

        bufTrees.getOrPut(descriptor) { HashMap() }[key] = value
        size += key.bytes.size + value.size

        flush(false)
    }

    suspend fun flush() {
        flush(true)
    }

    private suspend fun flush(force: Boolean) {
        // With the default limit, a put that moves size from 9_999_990 to 10_000_020 triggers a
        // write of everything buffered.
        if (size < maxBufferSize && !force) return

        bufStubs.forEach { (descriptor, map) -> this.map.put(descriptor.stubId, map) }
        // Keys-only index: each key is stored with an empty value
        bufKeys.forEach { (descriptor, keys) -> map.put(descriptor.keysIndexId, keys.associateWith { byteArrayOf() }) }
        bufTrees.forEach { (descriptor, trees) -> map.put(descriptor.indexId, trees) }

        // Buffers are cleared only after all map writes return, so if one throws, the buffers and
        // size stay as they were.
        bufStubs.clear()
        bufTrees.clear()
        bufKeys.clear()

        size = 0
    }
}
