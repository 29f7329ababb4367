/*
 * Declares storage split into named maps whose keys are byte arrays carrying a precomputed hash.
 * Two keys are equal when their hashes match and their bytes have the same contents, while
 * hashCode returns the stored hash.
 */
package com.jetbrains.fuzzix.storage

import com.jetbrains.fuzzix.util.fuzzixHash

internal interface StorageMap : AutoCloseable {

    class Key(val hash: Int, val bytes: ByteArray) {
        constructor(bytes: ByteArray) : this(fuzzixHash(bytes), bytes)

        override fun equals(other: Any?): Boolean {
            return other is Key && hash == other.hash && bytes.contentEquals(other.bytes)
        }

        override fun hashCode(): Int {
            return hash
        }
    }

    suspend fun put(name: String, entries: Map<Key, ByteArray>)

    suspend fun get(name: String, keys: List<Key>): Map<Key, ByteArray>

    suspend fun getByHash(name: String, keyHash: Int): Map<Key, ByteArray>

    suspend fun allKeys(name: String): List<Key>
}
