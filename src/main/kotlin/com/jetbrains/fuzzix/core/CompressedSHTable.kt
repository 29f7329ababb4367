/*
 * Keeps a table of int key/value pairs packed in one byte array, eight bytes per entry: the key at
 * offset i*8 and the value at i*8+4, both read through NBO.
 */
package com.jetbrains.fuzzix.core

import com.jetbrains.fuzzix.util.NBO
import java.io.DataInput
import java.io.DataOutput

@ExperimentalUnsignedTypes
internal class CompressedSHTable(
        override val size: Int,
        val data: ByteArray
) : SHTable() {

    init {
        assert(data.size == size * 8)
    }

    override fun key(i: Int): Int = NBO.readInt32(data, i * 8)

    override fun value(i: Int): Int = NBO.readInt32(data, i * 8 + 4)

    override fun serialize(output: DataOutput) {
        output.writeInt(size)
        output.write(data)
    }

    override fun toString(): String {
        return "SHTable(size=$size)"
    }

    companion object {

        fun deserialize(input: DataInput): SHTable {
            val size = input.readInt()
            if (size == 0) {
                return EmptySHTable
            }
            // A count of 3 allocates 24 bytes, and readFully fails if the input ends before they
            // are filled.
            val data = ByteArray(size * 8)
            input.readFully(data)
            return CompressedSHTable(size, data)
        }
    }
}
