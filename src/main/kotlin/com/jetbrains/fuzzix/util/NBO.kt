/*
 * Reads and writes big-endian integers of 2, 4 or 8 bytes, or of a chosen byte count, at an offset
 * in a byte array, with helpers that allocate a fresh array for a single value. Readers mask each
 * byte with 0xFF to undo sign extension, and writers keep only the low byte of each shifted value.
 */
package com.jetbrains.fuzzix.util

/**
 * Network byte order.
 */
object NBO {
    fun readInt16(input: ByteArray, offset: Int): Int {
        return ((input[offset].toInt() and 0xFF) shl 8) or ((input[offset + 1].toInt() and 0xFF))
    }

    fun writeInt16(output: ByteArray, offset: Int, v: Int) {
        output[offset] = (v ushr 8).toByte()
        output[offset + 1] = v.toByte()
    }

    fun writeInt16(v: Int): ByteArray {
        val output = ByteArray(2)
        writeInt16(output, 0, v)
        return output
    }

    fun readInt32(input: ByteArray, offset: Int): Int {
        return ((input[offset].toInt() and 0xFF) shl 24) or
                ((input[offset + 1].toInt() and 0xFF) shl 16) or
                ((input[offset + 2].toInt() and 0xFF) shl 8) or
                ((input[offset + 3].toInt() and 0xFF))
    }

    fun readPartialInt32(input: ByteArray, offset: Int, length: Int): Int {
        var result = 0
        for (i in 0 until length) {
            // Bytes are taken most significant first, so length 3 over bytes 01 02 03 gives
            // 0x010203, and length 4 fills all 32 bits, so the result can come out negative.
            result += (input[offset + i].toInt() and 0xFF) shl (8 * (length - i - 1))
        }
        return result
    }

    fun readInt64(input: ByteArray, offset: Int): Long {
        // The low half is masked to 32 bits so that its sign extension does not overwrite the high
        // half.
        return (readInt32(input, offset).toLong() shl 32) or
                (readInt32(input, offset + 4).toLong() and 0xFFFF_FFFF)
    }

    fun writeInt32(output: ByteArray, offset: Int, v: Int) {
        output[offset] = (v ushr 24).toByte()
        output[offset + 1] = (v ushr 16).toByte()
        output[offset + 2] = (v ushr 8).toByte()
        output[offset + 3] = v.toByte()
    }

    fun writeInt64(output: ByteArray, offset: Int, v: Long) {
        writeInt32(output, offset, (v ushr 32).toInt())
        writeInt32(output, offset + 4, v.toInt())
    }

    fun writePartialInt32(output: ByteArray, offset: Int, length: Int, v: Int) {
        for (i in 0 until length) {
            // Only the low length bytes of v are written, most significant first, and any higher
            // bytes are dropped.
            output[offset + i] = (v ushr (8 * (length - i - 1))).toByte()
        }
    }

    fun writeInt32(v: Int): ByteArray {
        val output = ByteArray(4)
        writeInt32(output, 0, v)
        return output
    }

    fun writeInt64(v: Long): ByteArray {
        val output = ByteArray(8)
        writeInt32(output, 0, (v ushr 32).toInt())
        writeInt32(output, 4, v.toInt())
        return output
    }
}
