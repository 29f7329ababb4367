/*
 * Describes one node of a tree index: its depth, counts of leafs and keys, the keys of its child
 * nodes, and a table of entries held at this node. serialize and deserialize turn a node into
 * bytes and back, in this order: version byte, depth byte, leafs as a short, keys as an int, child
 * count, each child key prefixed by its length, then the table. compose builds a new node by
 * fetching child nodes through a caller-supplied loader, folding small ones into its own table and
 * keeping large ones as children.
 */
package com.jetbrains.fuzzix.core

import com.jetbrains.fuzzix.IndexTreeKey
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInput
import java.io.DataInputStream
import java.io.DataOutputStream

@ExperimentalUnsignedTypes
internal class IndexedTree(
        val depth: Int,
        val leafs: Int,
        val keys: Int,
        val children: List<IndexTreeKey>,
        val files: SHTable
) {
    fun isEmpty(): Boolean {
        return children.isEmpty() && files.isEmpty()
    }

    /**
     * Sums a fixed header allowance, the bytes of every child key and the table's own size figure.
     */
    fun estimateSize(): Int {
        return 12 /* header */ + children.sumBy { it.toBytes().size } +
                files.sizeInBytes()
    }

    companion object {
        private const val VERSION = 1
        private const val DIR_SIZE_THRESHOLD = 64

        fun serialize(dir: IndexedTree): ByteArray {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val output = DataOutputStream(byteArrayOutputStream)
            output.writeByte(VERSION)
            // writeByte and writeShort keep only the low 8 and 16 bits, so depth and leafs must
            // fit those widths to read back unchanged.
            output.writeByte(dir.depth)
            output.writeShort(dir.leafs)
            output.writeInt(dir.keys)
            output.writeShort(dir.children.size)
            dir.children.forEach {
                val bytes = it.toBytes()
                output.writeShort(bytes.size)
                output.write(bytes)
            }
            dir.files.serialize(output)
            return byteArrayOutputStream.toByteArray()
        }

        fun deserialize(bytes: ByteArray): IndexedTree {
            val input = DataInputStream(ByteArrayInputStream(bytes))
            val version = input.readByte().toInt()
            if (version != VERSION) {
                error("Unsupported IndexDirectory version. Got $version, expected $VERSION")
            }
            val depth = input.readByte().toInt()
            val leafs = input.readShort().toInt()
            val keys = input.readInt()
            val dirCount = input.readShort()

            val dirs = ArrayList<IndexTreeKey>(dirCount.toInt())
            (0 until dirCount).forEach {
                val size = input.readShort()
                val keyBytes = ByteArray(size.toInt())
                input.readFully(keyBytes)
                dirs.add(IndexTreeKey.fromBytes(keyBytes))
            }
            val files = SHTable.deserialize(input)
            return IndexedTree(depth, leafs, keys, dirs, files)
        }

        suspend fun compose(subDirs: List<IndexTreeKey>,
                                   files: SHTable,
                                   loader: suspend (List<IndexTreeKey>) -> Map<IndexTreeKey, IndexedTree>): IndexedTree {
            val reuseSubDirs = ArrayList<Pair<IndexTreeKey, IndexedTree>>()
            val tablesToMerge = ArrayList<SHTable>()
            if (!files.isEmpty()) {
                tablesToMerge.add(files)
            }

            val candidates = HashMap<IndexTreeKey, IndexedTree>()
            candidates.putAll(loader.invoke(subDirs))

            // Works through loaded nodes as a queue. A node with zero keys is dropped along with
            // its children. A node with at most 64 entries has its entries merged here and its
            // children loaded as new candidates, so small nodes flatten recursively. A larger node
            // is kept whole as a child.
            while (candidates.isNotEmpty()) {
                val (subDirKey, subDir) = candidates.entries.first()
                candidates.remove(subDirKey)

                if (subDir.keys == 0) {
                    continue
                }


                if (subDir.files.size <= DIR_SIZE_THRESHOLD) {
                    if (subDir.files.size > 0) {
                        tablesToMerge.add(subDir.files)
                    }
                    candidates.putAll(loader.invoke(subDir.children))
                } else {
                    reuseSubDirs.add(Pair(subDirKey, subDir))
                }
            }

            val mergedFiles = SHTable.merge(tablesToMerge)

            // With no kept children, depth is 0 and leafs is 1; kept children of depths 2 and 0
            // give depth 3. The new node counts itself as one leaf, and keys adds the kept
            // children's keys to the merged table's size.
            val depth = (reuseSubDirs.map { it.second.depth }.maxOrNull() ?: -1) + 1
            val leafs = reuseSubDirs.sumBy { it.second.leafs } + 1
            val keys = reuseSubDirs.sumBy { it.second.keys } + mergedFiles.size
            val children = reuseSubDirs.map { it.first }

            return IndexedTree(depth, leafs, keys, children, mergedFiles)
        }

    }
}
