package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.FileStub
import com.jetbrains.fuzzix.FileStubDescriptor
import com.jetbrains.fuzzix.FileStubIndexDescriptor
import com.jetbrains.fuzzix.FileStubSerializer
import com.jetbrains.fuzzix.IndexKey
import com.jetbrains.fuzzix.util.fuzzixHash
import com.jetbrains.fuzzix.util.readBytes
import com.jetbrains.fuzzix.util.writeBytes

/**
 * The names a Kotlin file references, for finding usages across files. The index holds one key
 * per cluster of names rather than one per name, so a file found through a key is checked
 * against [names].
 */
data class KotlinRefsStub(val names: Set<String>) : FileStub {
    /**
     * Where the files referencing a name are found: the index and the key of the name's cluster
     */
    data class Cluster(val index: FileStubIndexDescriptor, val key: String)

    override fun keys(): Map<FileStubIndexDescriptor, Set<IndexKey>> =
        mapOf(refsIndex to names.map { IndexKey(cluster(it).key) }.toSet())

    companion object {
        private const val CLUSTERS = 4096

        private val Serializer = object : FileStubSerializer {
            override fun serialize(record: FileStub): ByteArray = writeBytes { output ->
                val names = (record as KotlinRefsStub).names
                output.writeInt(names.size)
                names.forEach { output.writeUTF(it) }
            }

            override fun deserialize(bytes: ByteArray): KotlinRefsStub = readBytes(bytes) { input ->
                KotlinRefsStub((0 until input.readInt()).mapTo(HashSet()) { input.readUTF() })
            }
        }

        val stubDescriptor: FileStubDescriptor = object : FileStubDescriptor("KotlinRefs", 1) {
            override val serializer get() = Serializer
            override val indices get() = listOf(refsIndex)
        }
        val refsIndex: FileStubIndexDescriptor = FileStubIndexDescriptor(stubDescriptor, "refs", false)

        fun cluster(name: String): Cluster =
            Cluster(refsIndex, (fuzzixHash(name.toByteArray(Charsets.UTF_8)) and (CLUSTERS - 1)).toString(16))
    }
}
