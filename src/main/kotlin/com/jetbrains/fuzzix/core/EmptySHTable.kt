/*
 * Singleton table with no entries: every lookup throws, and it serializes as just a zero count,
 * which CompressedSHTable.deserialize turns back into this object.
 */
package com.jetbrains.fuzzix.core

import java.io.DataOutput

@ExperimentalUnsignedTypes
internal object EmptySHTable : SHTable() {
    override val size: Int = 0

    override fun key(i: Int): Int = error("Empty table")

    override fun value(i: Int): Int = error("Empty table")

    override fun serialize(output: DataOutput) {
        output.writeInt(0)
    }

    override fun toString(): String {
        return "EmptySHTable"
    }
}
