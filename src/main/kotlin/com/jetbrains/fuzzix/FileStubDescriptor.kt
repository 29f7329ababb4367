package com.jetbrains.fuzzix

/**
 * Describes one kind of file stub: how it is serialized and which indices it feeds. Stubs are
 * stored under [stubId], e.g. id "java" and version 3 give "java.v3".
 */
abstract class FileStubDescriptor(val id: String, val version: Int) {
  abstract val serializer: FileStubSerializer

  abstract val indices: List<FileStubIndexDescriptor>

  val stubId: String get() = "$id.v$version"

  override fun toString(): String = stubId
}
