/*
 * Declares callbacks for key lookups, loads of file stubs and tables, and missing trees, most of
 * them carrying counts and byte sizes. The companion provides a listener whose callbacks all do
 * nothing.
 */
package com.jetbrains.fuzzix.storage

import com.jetbrains.fuzzix.FileStubIndexDescriptor
import com.jetbrains.fuzzix.IndexKey
import com.jetbrains.fuzzix.IndexTreeKey
import com.jetbrains.fuzzix.IndexedRootId

/**
 * Events of [CachedIndexedStubs] lookups, for statistics.
 */
interface IndexLookupListener {
    fun onKeyLookup(key: IndexKey)

    fun onLoadFileStubs(count: Int, bytes: Int)

    fun onLoadSHTables(indexDescriptor: FileStubIndexDescriptor, count: Int, bytes: Int)

    fun onMissingTree(indexDescriptor: FileStubIndexDescriptor, rootId: IndexedRootId, treeKey: IndexTreeKey)

    companion object {
        // The backticks let the keyword null serve as the property name; passing this instance
        // turns every event into a no-op.
        val `null`: IndexLookupListener = object : IndexLookupListener {
            override fun onKeyLookup(key: IndexKey) {}

            override fun onLoadFileStubs(count: Int, bytes: Int) {}

            override fun onLoadSHTables(indexDescriptor: FileStubIndexDescriptor, count: Int, bytes: Int) {}

            override fun onMissingTree(indexDescriptor: FileStubIndexDescriptor, rootId: IndexedRootId, treeKey: IndexTreeKey) {}
        }
    }
}
