/*
 * Compresses and decompresses whole byte arrays in memory with the JDK gzip streams, and
 * recognises gzip data by its two-byte magic header.
 */
package com.jetbrains.fuzzix.util

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object GZip {
    fun decompress(compressed: ByteArray): ByteArray {
        ByteArrayInputStream(compressed).use { inStream ->
            GZIPInputStream(inStream).use { gzipStream ->
                return gzipStream.readBytes()
            }
        }
    }

    fun compress(plain: ByteArray): ByteArray {
        ByteArrayOutputStream().use { outStream ->
            GZIPOutputStream(outStream).use { gzipStream ->
                gzipStream.write(plain)
            }
            // Read only after the gzip stream has closed, because closing writes the trailer; read
            // any earlier, the bytes would be incomplete.
            return outStream.toByteArray()
        }
    }

    fun isCompressed(data: ByteArray): Boolean =
        data.size >= 2 && data[0].toInt() == 0x1F && data[1].toUByte().toInt() == 0x8B
}
