/*
 * Declares a closeable, suspending lookup interface that fetches stubs by file id and streams
 * index matches by key.
 */
package com.jetbrains.fuzzix

import kotlinx.coroutines.flow.Flow

interface IndexedStubs : AutoCloseable {
    suspend fun getStub(descriptor: FileStubDescriptor, fileId: IndexedFileId): FileStub?

    suspend fun containsKey(indexDescriptor: FileStubIndexDescriptor, key: IndexKey): Boolean

    suspend fun allKeys(indexDescriptor: FileStubIndexDescriptor): Set<IndexKey>

    suspend fun <T : FileStub> lookup(indexDescriptor: FileStubIndexDescriptor, key: IndexKey): Flow<FileIdAndStub<T>>

    /**
     * By default fork returns this same instance, so the fork shares its state.
     */
    fun fork(): IndexedStubs = this
}
