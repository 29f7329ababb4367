/*
 * Indexes one local folder for the library by walking it once when constructed, then answers
 * lookups from two maps filled during that walk. scan recurses depth-first, storing each folder's
 * listing under its tree key and each file's key under its slash-joined relative path. findFile
 * and list only read those maps, while contents goes back to disk on every call. The root argument
 * of each lookup is not consulted.
 */
package com.jetbrains.fuzzix.example

import com.jetbrains.fuzzix.IndexFileKey
import com.jetbrains.fuzzix.IndexTreeKey
import com.jetbrains.fuzzix.IndexedFs
import com.jetbrains.fuzzix.IndexedRootId
import com.jetbrains.fuzzix.util.gitBlobSha1
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.readText

/**
 * The editor's side of the library: an [IndexedFs] over one local folder, read once. A file's
 * blobId is the git blob SHA-1 of its bytes; a folder's is a SHA-1 over its entries' names and
 * ids, so equal folders share an id.
 */
class LocalIndexedFs(private val dir: Path) : IndexedFs {
    val rootId: IndexedRootId = object : IndexedRootId {
        override fun toString() = dir.toString()
    }

    private val directories = HashMap<IndexTreeKey, IndexedFs.Directory>()
    private val files = HashMap<String, IndexFileKey>()

    /**
     * This must stay below the two maps: property initializers run in order, and scan writes into
     * both maps while the class is still being built.
     */
    val tree: IndexTreeKey = scan(dir, "")

    override val roots = listOf(IndexedFs.IndexedRoot(rootId, tree))

    private fun scan(folder: Path, path: String): IndexTreeKey {
        val subDirs = ArrayList<IndexTreeKey>()
        val fileKeys = ArrayList<IndexFileKey>()
        val digest = MessageDigest.getInstance("SHA-1")
        // Entries are sorted so a folder's digest does not depend on listing order; use closes the
        // directory stream.
        for (entry in Files.list(folder).use { it.sorted().toList() }) {
            // Top-level entries get no prefix, so a folder "src" holding "Main.kt" gives "src" and
            // then "src/Main.kt".
            val entryPath = if (path.isEmpty()) entry.name else "$path/${entry.name}"
            val id = if (entry.isDirectory()) {
                scan(entry, entryPath).also { subDirs += it }.blobId
            } else {
                IndexFileKey(gitBlobSha1(entry.readBytes()), entryPath).also { fileKeys += it; files[entryPath] = it }.blobId
            }
            digest.update(entry.name.toByteArray())
            // The zero byte ends the name, so a name's bytes cannot run into the child id that
            // follows.
            digest.update(0)
            digest.update(id)
        }
        return IndexTreeKey(digest.digest(), path).also { directories[it] = IndexedFs.Directory(subDirs, fileKeys) }
    }

    override suspend fun findFile(root: IndexedRootId, path: String): IndexFileKey? = files[path]

    override suspend fun list(root: IndexedRootId, tree: IndexTreeKey): IndexedFs.Directory? = directories[tree]

    /**
     * Resolves the stored relative path against the folder and reads the file afresh, which throws
     * if it has gone.
     */
    override suspend fun contents(root: IndexedRootId, file: IndexFileKey): String? = dir.resolve(file.fullPath).readText()
}
