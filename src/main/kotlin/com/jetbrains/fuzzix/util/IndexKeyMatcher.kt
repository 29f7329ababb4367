/*
 * Scans all keys of one stub index, decodes each as UTF-8 text and returns those the matcher
 * accepts, ordered by the matcher's comparison of the decoded strings.
 */
package com.jetbrains.fuzzix.util

import com.jetbrains.fuzzix.FileStubIndexDescriptor
import com.jetbrains.fuzzix.IdentifierMatcher
import com.jetbrains.fuzzix.IndexKey
import com.jetbrains.fuzzix.IndexedStubs

object IndexKeyMatcher {
    class MatchedKey(val identifier: String, val key: IndexKey)

    suspend fun matched(
        index: IndexedStubs,
        indexDescriptor: FileStubIndexDescriptor,
        matcher: IdentifierMatcher,
    ): Sequence<MatchedKey> {
        val allKeys = index.allKeys(indexDescriptor)
        val matchedKeys = HashMap<String, IndexKey>()
        for (key in allKeys) {
            val keyStr = String(key.bytes, Charsets.UTF_8)
            if (matcher.match(keyStr)) {
                // Keys that decode to the same string collapse into one entry, and the last one
                // seen wins.
                matchedKeys[keyStr] = key
            }
        }
        return sequence {
            for ((k, v) in matchedKeys.entries.sortedWith { a, b ->
                matcher.compare(a.key, b.key)
            }) {
                yield(MatchedKey(k, v))
            }
        }
    }

}
