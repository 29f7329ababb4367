/*
 * SHTable keeps int (key, value) pairs in sorted order so that lookups can binary-search by key.
 * It then scans neighbouring slots to collect every value stored under that key. merge performs a
 * k-way merge of several tables through a priority queue and drops pairs that repeat across
 * inputs. compose hashes each file's index keys and the file id, groups the file-id hashes per key
 * hash in sets, and flattens the groups in sorted order. Deserializing goes through
 * CompressedSHTable, while merge and compose build ExpandedSHTable instances.
 */
package com.jetbrains.fuzzix.core

import com.jetbrains.fuzzix.IndexFileKey
import com.jetbrains.fuzzix.IndexKey
import com.jetbrains.fuzzix.util.fuzzixHash
import it.unimi.dsi.fastutil.ints.IntArraySet
import java.io.DataInput
import java.io.DataOutput
import java.util.PriorityQueue
import kotlin.sequences.iterator

// Table of (key, value) pairs sorted by key, then by value; a key may occur several times.
// When built by compose, keys are index key hashes and values are file id hashes.
sealed class SHTable {
  abstract val size: Int

  abstract fun key(i: Int): Int
  abstract fun value(i: Int): Int

  fun containsKey(key: Int): Boolean = binarySearch(key) >= 0

  /**
   * Binary search lands on some matching slot, then the code walks backward and then forward, so
   * values are not yielded in sorted order. For example, with keys [3,5,5,5] and values [1,2,4,7],
   * load(5) finds slot 2 and yields 4, 2, 7.
   */
  fun load(key: Int): Iterator<Int> = iterator {
    val index = binarySearch(key)
    if (index < 0) return@iterator
    yield(value(index))
    var prev = index
    while (prev > 0 && key(prev - 1) == key) {
      prev--
      yield(value(prev))
    }
    var next = index
    while (next < this@SHTable.size - 1 && key(next + 1) == key) {
      next++
      yield(value(next))
    }
  }

  abstract fun serialize(output: DataOutput)

  fun isEmpty() = this.size == 0

  /**
   * The size is four bytes plus eight per pair, so 10 pairs give 84.
   */
  fun sizeInBytes() = 4 + size * (Int.SIZE_BYTES + Int.SIZE_BYTES)

  private fun binarySearch(key: Int): Int {
    var low = 0
    var high = size

    while (low < high) {
      val mid = (low + high) ushr 1
      when (key.compareTo(key(mid))) {
        -1 -> high = mid
        0 -> return mid
        else -> low = mid + 1
      }
    }
    // A miss encodes the insertion point as a negative number, so a key below every stored key
    // gives -1; containsKey relies on any negative result meaning absent.
    return -low - 1
  }


  companion object {
    fun deserialize(input: DataInput): SHTable {
      return CompressedSHTable.deserialize(input)
    }

    fun merge(constituents: List<SHTable>): SHTable {
      // Cursor over a non-empty table, ordered by its current (key, value) pair
      class Iterator(val table: SHTable) : Comparable<Iterator> {
        private var index = 0
        private val size: Int = table.size

        var key : Int
        var value: Int

        init {
          assert(size > 0)
          key = table.key(0)
          value = table.value(0)
        }

        fun advance() : Boolean {
          ++index
          if (index < size) {
            key = table.key(index)
            value = table.value(index)
            return true
          } else {
            return false
          }
        }

        override fun compareTo(other: Iterator): Int {
          var cmp = this.key.compareTo(other.key)
          if (cmp != 0) {
            return cmp
          } else {
            return this.value.compareTo(other.value)
          }
        }

        override fun toString(): String {
          return if (index < size) "$key -> $value" else "<empty>"
        }
      }

      if (constituents.isEmpty()) return EmptySHTable
      // A single input is returned unchanged and may stay a compressed table.
      if (constituents.size == 1) return constituents.single()
      val size = constituents.sumOf { it.size }
      var keys = IntArray(size)
      var values = IntArray(size)
      val queue = PriorityQueue<Iterator>(constituents.size)
      // Empty tables are skipped because the cursor's init reads slot 0 and asserts that the table
      // is non-empty.
      constituents.filter { !it.isEmpty() }.forEach { queue.add(Iterator(it)) }
      var count = 0  // index for writing merged (key, value) pairs
      var duplicates = 0 // shortage in size - it's possible for some (key, value) pairs to be duplicated
      // in different constituents
      while (queue.isNotEmpty()) {
        val next = queue.poll()
        // Output comes out in sorted order, so a repeated pair can only match the last written
        // one.
        if (count > 0 && keys[count-1] == next.key && values[count-1] == next.value) {  // Duplicate
          ++duplicates
        } else {
          // just copy
          keys[count] = next.key
          values[count] = next.value
          ++count
        }

        // The cursor is re-queued after advancing so that the heap reorders it by its new head
        // pair.
        if (next.advance()) queue.add(next)
      }
      assert(count + duplicates == size)
      // When duplicates were dropped, the arrays are trimmed to count. For example, merging
      // [(1,2)] with [(1,2),(3,4)] gives size 3, count 2 and duplicates 1.
      if (count == size) {
        return ExpandedSHTable(keys, values)
      } else {
        // Take first `count` (key, value) pairs
        keys = keys.copyOf(count)
        values = values.copyOf(count)
        return ExpandedSHTable(keys, values)
      }
    }

    fun keyHash(key: IndexKey): Int = fuzzixHash(key.bytes)

    private fun fromMap(map: HashMap<Int, IntArraySet>): SHTable {
      if (map.isEmpty()) return EmptySHTable
      val size = map.values.sumOf { it.size }

      val keys = IntArray(size)
      val values = IntArray(size)
      var count = 0
      // Keys are sorted and each key's values are sorted, which gives the table the order that
      // binarySearch and merge require.
      map.entries.sortedBy { it.key }.forEach { (key, kValues) ->
        kValues.sorted().forEach { value ->
          keys[count] = key
          values[count] = value
          ++count
        }
      }
      assert(count == size)
      return ExpandedSHTable(keys, values)
    }

    fun compose(files: List<IndexFileKey>, keysOf: (IndexFileKey) -> Set<IndexKey>?): SHTable {
      // indexKey => IndexFileKey.id set
      val filesIndexMap = HashMap<Int, IntArraySet>()
      files.forEach { fileId ->
        val keys = keysOf(fileId) ?: return@forEach
        val fileIdHash = fuzzixHash(fileId.toBytes())
        keys.forEach { key ->
          filesIndexMap.computeIfAbsent(keyHash(key), { IntArraySet() }).add(fileIdHash)
        }
      }
      return fromMap(filesIndexMap)
    }
  }
}
