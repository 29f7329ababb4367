/*
 * Names one index of a stub. For example, stub id "java", version 2 and id "names" give
 * "java.v2.names" and "java.v2.names.keys".
 */
package com.jetbrains.fuzzix

data class FileStubIndexDescriptor(val stub: FileStubDescriptor, val id: String, val keysIndex: Boolean) {
  val indexId: String get() = "${stub.id}.v${stub.version}.$id"
  val keysIndexId: String get() = "$indexId.keys"
  override fun toString(): String = indexId
}
