/*
 * Converts index keys into storage-map keys and turns file stubs into stored bytes and back; stubs
 * are written GZIP-compressed, and reading accepts either compressed or raw bytes.
 */
package com.jetbrains.fuzzix.storage

import com.jetbrains.fuzzix.FileStub
import com.jetbrains.fuzzix.FileStubDescriptor
import com.jetbrains.fuzzix.IndexFileKey
import com.jetbrains.fuzzix.IndexTreeKey
import com.jetbrains.fuzzix.util.GZip

/**
 * The map key wraps the key's own byte form, so equal byte forms address the same entry.
 */
internal fun IndexTreeKey.asMapKey() = StorageMap.Key(toBytes())

internal fun IndexFileKey.asMapKey() = StorageMap.Key(toBytes())

fun serializeStub(descriptor: FileStubDescriptor, stub: FileStub): ByteArray =
    GZip.compress(descriptor.serializer.serialize(stub))

fun deserializeStub(descriptor: FileStubDescriptor, bytes: ByteArray): FileStub {
    // Stored bytes may be raw or GZIP-compressed; the magic-byte check lets both forms
    // deserialize.
    val plainBytes = if (GZip.isCompressed(bytes)) GZip.decompress(bytes) else bytes
    // The descriptor must supply the same serializer that wrote the bytes.
    return descriptor.serializer.deserialize(plainBytes)
}
