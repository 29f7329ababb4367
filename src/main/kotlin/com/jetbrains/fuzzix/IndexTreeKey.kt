/*
 * Names a directory tree by a 20-byte id and its full path, encoded and compared the same way as
 * IndexFileKey.
 */
package com.jetbrains.fuzzix

import kotlin.text.Charsets.UTF_8

@OptIn(ExperimentalStdlibApi::class)
class IndexTreeKey(
  val blobId: ByteArray,
  val fullPath: String
) {
  init {
    // Enforced only when the JVM runs with assertions enabled.
    assert(blobId.size == 20) { "blobId must be 20 bytes SHA-1" }
  }


  companion object {
    fun fromBytes(bytes: ByteArray): IndexTreeKey {
      val treeId = bytes.copyOfRange(0, 20)
      val fullPath = String(bytes.copyOfRange(20, bytes.size), UTF_8)
      return IndexTreeKey(treeId, fullPath)
    }
  }

  /**
   * Raw id bytes followed by UTF-8 path bytes, with no length prefix or separator; fromBytes
   * splits at byte 20.
   */
  fun toBytes() = blobId + fullPath.toByteArray(UTF_8)

  override fun equals(other: Any?): Boolean {
    return other is IndexTreeKey && blobId.contentEquals(other.blobId) && fullPath == other.fullPath
  }

  override fun hashCode(): Int {
    // The path is left out of the hash, which still agrees with equals because equal keys share
    // the blob id.
    return blobId.contentHashCode()
  }

  override fun toString(): String {
    return blobId.toHexString() + ":" + fullPath
  }
}
