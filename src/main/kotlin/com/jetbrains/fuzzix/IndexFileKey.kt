/*
 * Identifies an indexed file by a 20-byte blob id plus its full path, with a byte encoding and
 * equality based on content.
 */
package com.jetbrains.fuzzix

import kotlin.text.Charsets.UTF_8

@OptIn(ExperimentalStdlibApi::class)
class IndexFileKey(
  val blobId: ByteArray,
  val fullPath: String
) {
  init {
    assert(blobId.size == 20) { "blobId must be 20 bytes SHA-1" }
  }


  companion object {
    /**
     * Inverse of toBytes: bytes 0 to 19 are the blob id, and the rest is the UTF-8 path.
     */
    fun fromBytes(bytes: ByteArray): IndexFileKey {
      val blobId = bytes.copyOfRange(0, 20)
      val fullPath = String(bytes.copyOfRange(20, bytes.size), UTF_8)
      return IndexFileKey(blobId, fullPath)
    }
  }

  fun toBytes() = blobId + fullPath.toByteArray(UTF_8)

  override fun equals(other: Any?): Boolean {
    return other is IndexFileKey && blobId.contentEquals(other.blobId) && fullPath == other.fullPath
  }

  /**
   * Hashes only the blob id, so keys that differ only by path share a hash yet stay unequal.
   */
  override fun hashCode(): Int {
    return blobId.contentHashCode()
  }

  override fun toString(): String {
    return blobId.toHexString() + ":" + fullPath
  }
}
