package com.jetbrains.fuzzix

import kotlin.text.Charsets.UTF_8

/**
 * A key of a stub index: the UTF-8 bytes of a name, equal by content.
 */
class IndexKey(val bytes: ByteArray) {
  constructor(name: String) : this(name.toByteArray(UTF_8))

  override fun equals(other: Any?): Boolean {
    return other is IndexKey && bytes.contentEquals(other.bytes)
  }

  override fun hashCode(): Int {
    return bytes.contentHashCode()
  }

  override fun toString(): String {
    return String(bytes, UTF_8)
  }
}
