/*
 * Keeps each named map as a ConcurrentHashMap created on first use, so any call with an unknown
 * name creates and uses an empty map. put merges entries, replacing values for equal keys,
 * getByHash scans every key, and close drops all data.
 */
package com.jetbrains.fuzzix.storage

import java.util.concurrent.ConcurrentHashMap

/**
 * A [StorageMap] held in memory: one map of keys to values per name.
 */
internal class InMemoryStorageMap : StorageMap {
    private val maps = ConcurrentHashMap<String, ConcurrentHashMap<StorageMap.Key, ByteArray>>()

    private fun map(name: String) = maps.getOrPut(name) { ConcurrentHashMap() }

    override suspend fun put(name: String, entries: Map<StorageMap.Key, ByteArray>) {
        map(name).putAll(entries)
    }

    override suspend fun get(name: String, keys: List<StorageMap.Key>): Map<StorageMap.Key, ByteArray> {
        val map = map(name)
        // Keys absent from the map are left out of the result rather than mapped to null.
        return keys.mapNotNull { key -> map[key]?.let { key to it } }.toMap()
    }

    override suspend fun getByHash(name: String, keyHash: Int): Map<StorageMap.Key, ByteArray> {
        return map(name).filterKeys { it.hash == keyHash }
    }

    override suspend fun allKeys(name: String): List<StorageMap.Key> {
        return map(name).keys.toList()
    }

    override fun close() {
        maps.clear()
    }
}
