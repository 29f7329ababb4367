/*
 * Checks SHTable, a table of integer key-value pairs, and IndexedTree.compose, which builds a tree
 * node from stored subtrees. Tables are built from pairs in the given order and read back as pairs
 * by position, so merge results, lookups and serialized copies compare as plain lists. The compose
 * test feeds compose a loader backed by a map and records each batch of keys it asks for. That
 * shows which subtrees are fetched, merged, kept or dropped.
 */
package com.jetbrains.fuzzix.core

import com.jetbrains.fuzzix.IndexTreeKey
import com.jetbrains.fuzzix.util.writeBytes
import com.jetbrains.fuzzix.util.readBytes
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IndexTablesTest {
    private fun table(vararg pairs: Pair<Int, Int>) =
        ExpandedSHTable(pairs.map { it.first }.toIntArray(), pairs.map { it.second }.toIntArray())

    /**
     * Lists pairs by position, which exposes the sorted order that merge produces.
     */
    private fun SHTable.pairs() = (0 until size).map { key(it) to value(it) }

    private fun roundTrip(table: SHTable) = readBytes(writeBytes { table.serialize(it) }) { SHTable.deserialize(it) }

    @Test
    fun `merge keeps repeated keys, drops repeated pairs, and load finds every value of a key`() {
        // The expected result is sorted by key and keeps both 2→20 and 2→21. It lists 2→20 once,
        // although two tables hold it, and EmptySHTable adds nothing.
        val merged = SHTable.merge(listOf(table(1 to 10, 2 to 20, 2 to 21), EmptySHTable, table(-5 to 1, 2 to 20, 3 to 30)))
        assertEquals(listOf(-5 to 1, 1 to 10, 2 to 20, 2 to 21, 3 to 30), merged.pairs())
        assertEquals(setOf(20, 21), merged.load(2).asSequence().toSet())
        assertEquals(emptyList<Int>(), merged.load(4).asSequence().toList())
        assertTrue(merged.containsKey(-5) && !merged.containsKey(0))
        (merged as ExpandedSHTable).assertValid()
        // The keys 2 then 1 are out of order, which assertValid rejects.
        assertThrows(IllegalStateException::class.java) { table(2 to 0, 1 to 0).assertValid() }

        val loaded = roundTrip(merged)
        assertEquals(merged.pairs(), loaded.pairs())
        // Key 4 holds three values between other keys. They are sorted before comparing, so their
        // stored order is not checked.
        assertEquals(listOf(7, 8, 9), roundTrip(table(1 to 0, 4 to 7, 4 to 8, 4 to 9, 6 to 0)).load(4).asSequence().sorted().toList())
        // An empty merge round-trips to the very same EmptySHTable object.
        assertSame(EmptySHTable, roundTrip(SHTable.merge(emptyList())))
    }

    /**
     * padEnd makes each key 20 bytes long.
     */
    private fun key(name: String) = IndexTreeKey(name.padEnd(20).toByteArray(), name)

    /**
     * Keys base until base+count map to values 0 until count; for example files(3, 2000) gives
     * 2000→0, 2001→1, 2002→2.
     */
    private fun files(count: Int, base: Int) = table(*(0 until count).map { base + it to it }.toTypedArray())

    @Test
    fun `compose merges small subtrees, keeps large ones as children and drops empty ones`() = runBlocking {
        val large = IndexedTree(2, 3, 100, listOf(key("deep")), files(65, 1000))
        val small = IndexedTree(0, 1, 3, listOf(key("inner")), files(3, 2000))
        val inner = IndexedTree(0, 1, 2, emptyList(), files(2, 3000))
        val empty = IndexedTree(0, 1, 0, listOf(key("never")), EmptySHTable)
        val stored = mapOf(key("large") to large, key("small") to small, key("inner") to inner, key("empty") to empty)
        val requested = ArrayList<List<IndexTreeKey>>()

        // The loader returns only keys found in stored, so the large tree's key("deep") yields
        // nothing.
        val tree = IndexedTree.compose(listOf(key("large"), key("small"), key("empty")), files(1, 0)) { keys ->
            requested += keys
            keys.mapNotNull { k -> stored[k]?.let { k to it } }.toMap()
        }

        assertEquals(listOf(key("large")), tree.children)
        // The expected total is the root's 1 file, small's 3, and inner's 2. The loader fetched
        // inner as small's child.
        assertEquals(1 + 3 + 2, tree.files.size)
        assertEquals(setOf(0, 2000, 2001, 2002, 3000, 3001), tree.files.pairs().map { it.first }.toSet())
        // depth 3 is large's 2 plus one, leafs 4 is large's 3 plus one, and keys 106 is 100 + 3 +
        // 2 + 1.
        assertEquals(3, tree.depth)
        assertEquals(4, tree.leafs)
        assertEquals(106, tree.keys)
        // The empty subtree is dropped without its own key list ever being requested.
        assertTrue(listOf(key("never")) !in requested)

        val copy = IndexedTree.deserialize(IndexedTree.serialize(tree))
        assertEquals(listOf(tree.depth, tree.leafs, tree.keys), listOf(copy.depth, copy.leafs, copy.keys))
        assertEquals(tree.children, copy.children)
        assertEquals(tree.files.pairs(), copy.files.pairs())
    }
}
