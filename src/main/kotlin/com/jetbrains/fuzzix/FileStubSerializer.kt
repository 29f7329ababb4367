/*
 * Converts a FileStub to bytes and reads a FileStub back from bytes.
 */
package com.jetbrains.fuzzix

interface FileStubSerializer {
  fun serialize(record: FileStub): ByteArray

  fun deserialize(bytes: ByteArray): FileStub
}
