/*
 * Wraps a 20-byte digest as a map key whose equality compares array contents rather than array
 * identity.
 */
package com.jetbrains.fuzzix.indexer

import com.jetbrains.fuzzix.util.NBO

class ContentHash(val sha1: ByteArray) {

  init {
    // SHA-1 digest length in bytes
    assert(sha1.size == 20)
  }

  override fun equals(other: Any?): Boolean {
    return other is ContentHash && sha1.contentEquals(other.sha1)
  }

  override fun hashCode(): Int {
    // Built from the leading digest bytes, so digests with equal contents always hash alike.
    return NBO.readInt32(sha1, 0)
  }

  fun isEmpty(): Boolean {
    return this == EMPTY
  }

  val asText: String get() = sha1.toHexString()

  companion object {
    val EMPTY = ContentHash(ByteArray(20))
  }

}
