/*
 * Holds a table as two parallel arrays, with entry i pairing keys[i] with values[i].
 */
package com.jetbrains.fuzzix.core

import java.io.DataOutput

@ExperimentalUnsignedTypes
internal class ExpandedSHTable(val keys: IntArray, val values: IntArray) : SHTable() {

    /**
     * Checked only when assertions are enabled; the lengths must match because size comes from
     * keys alone.
     */
    init {
        assert(keys.size == values.size)
    }

    override val size: Int
        get() = keys.size

    override fun key(i: Int): Int = keys[i]

    override fun value(i: Int): Int = values[i]

    /**
     * Throws unless keys never decrease from one entry to the next; equal neighbours are allowed.
     */
    fun assertValid() {
        (1 until keys.size).forEach { i ->
            if (keys[i] < keys[i - 1]) {
                error("Keys are not sorted")
            }
        }
    }
    /**
     * Writes the layout that CompressedSHTable.deserialize reads: the count, then each key
     * followed by its value as four-byte ints.
     */
    override fun serialize(output: DataOutput) {
        output.writeInt(size)
        keys.indices.forEach { i ->
            output.writeInt(keys[i])
            output.writeInt(values[i])
        }
    }

    override fun toString(): String {
        return "SHTable(size=${keys.size})"
    }
}
