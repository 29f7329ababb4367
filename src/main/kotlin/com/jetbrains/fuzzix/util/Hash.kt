/*
 * Hashes bytes in two ways: a 32-bit x86 MurmurHash3, and the SHA-1 that Git gives a blob, taken
 * over "blob <size>", a zero byte, then the content.
 */
package com.jetbrains.fuzzix.util

import org.apache.commons.codec.digest.MurmurHash3
import java.security.MessageDigest
import kotlin.text.Charsets

fun fuzzixHash(bytes: ByteArray): Int = MurmurHash3.hash32x86(bytes)

fun gitBlobSha1(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").run {
    update("blob ${bytes.size}".toByteArray(Charsets.US_ASCII))
    update(0)
    update(bytes)
    digest()
}
