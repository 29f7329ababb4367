/*
 * Runs the library from the command line: it indexes a folder into an in-memory map, then answers
 * one query. main always runs indexFolder before dispatching on the first argument. The
 * CachedIndexedStubs that serves queries reads the same InMemoryStorageMap the indexer writes, so
 * indexing and its flush must finish first. Each file's language is chosen by its extension.
 */
package com.jetbrains.fuzzix.example

import com.jetbrains.fuzzix.FuzzixLanguageProvider
import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.TextPosition
import com.jetbrains.fuzzix.cache.ClockCache
import com.jetbrains.fuzzix.contents
import com.jetbrains.fuzzix.indexer.IndexBuildProgress
import com.jetbrains.fuzzix.indexer.StubIndexer
import com.jetbrains.fuzzix.lang.csharp.CSharpLanguageProvider
import com.jetbrains.fuzzix.lang.kotlin.KotlinLanguageProvider
import com.jetbrains.fuzzix.storage.BufferedStubsStorage
import com.jetbrains.fuzzix.storage.CachedIndexedStubs
import com.jetbrains.fuzzix.storage.InMemoryStorageMap
import com.jetbrains.fuzzix.util.CHIdentifierMatcher
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Plays the editor that calls the library: indexes a folder, then answers one request.
 */
internal class Example(dir: Path, private val map: InMemoryStorageMap = InMemoryStorageMap()) {
    val fs = LocalIndexedFs(dir)
    val progress = IndexBuildProgress()
    /**
     * 64L shl 20 is 67,108,864, the capacity given to the ClockCache.
     */
    val index = CachedIndexedStubs(listOf(CachedIndexedStubs.RootDefinition(fs.rootId, fs.tree, map)), ClockCache(64L shl 20))

    // False when every index already holds this tree.
    suspend fun indexFolder(): Boolean {
        // Writes are buffered, and the flush after indexing is what puts them into the shared map
        // the queries read.
        val storage = BufferedStubsStorage(map)
        // Gathers the stub descriptors of every language; distinct keeps a descriptor shared by
        // two providers from appearing twice. language picks the provider for each path.
        return StubIndexer(storage, fs, languages.values.flatMap { it.stubDescriptor }.distinct(), ::language)
            .index(fs.rootId, fs.tree, progress)
            .also { storage.flush() }
    }

    /**
     * An unknown path throws IllegalStateException instead of returning null.
     */
    suspend fun fileId(path: String) = IndexedFileId(fs.rootId, fs.findFile(fs.rootId, path) ?: error("No file $path"))

    suspend fun text(fileId: IndexedFileId) = fs.contents(fileId)!!

    companion object {
        val languages: Map<String, FuzzixLanguageProvider> = mapOf(".cs" to CSharpLanguageProvider, ".kt" to KotlinLanguageProvider)

        /**
         * Returns the first provider whose suffix ends the path, e.g. "a/B.kt" gives the Kotlin
         * provider. Other files give null, and the commands then print nothing for them.
         */
        fun language(path: String) = languages.entries.firstOrNull { path.endsWith(it.key) }?.value
    }
}

// Lines and columns are printed counting from 1.
private fun TextPosition.lineCol() = "${line + 1}:${col + 1}"

/**
 * args[0] is the command and args[1] the folder; the remaining arguments depend on the command.
 */
fun main(args: Array<String>): Unit = runBlocking {
    if (args.size < 2) {
        System.err.println("usage: index DIR | declarations DIR PATTERN | references DIR FILE | goto DIR FILE OFFSET | usages DIR FILE OFFSET")
        // With fewer than two arguments, the process exits with status 2 before anything is
        // indexed.
        exitProcess(2)
    }
    val example = Example(Path.of(args[1]))
    example.indexFolder()
    val index = example.index
    when (args[0]) {
        "index" -> println(example.progress)
        "declarations" -> for (language in Example.languages.values.distinct()) {
            // Providers without a findDeclarations part are skipped. Each match prints its short
            // name, path and 1-based line:column.
            language.findDeclarations?.findDeclarations(index, CHIdentifierMatcher(args[2]))?.collect {
                println("${it.shortName} ${it.fileId.fullPath} ${it.coords.lineCol()}")
            }
        }
        "references" -> {
            val fileId = example.fileId(args[2])
            val text = example.text(fileId)
            Example.language(args[2])?.gotoDefinition?.getReferences(index, fileId, text)?.forEach {
                // Prints each reference's offset, length and type, followed by the text it covers.
                println("${it.offset} ${it.length} ${it.type} ${text.substring(it.offset, it.offset + it.length)}")
            }
        }
        "goto" -> {
            val fileId = example.fileId(args[2])
            // args[3] is the caret offset; toInt throws on anything that is not a number.
            Example.language(args[2])?.gotoDefinition?.resolveReference(index, example.fs, fileId, example.text(fileId), args[3].toInt())?.collect {
                println("${it.file.fullPath} ${it.coords.lineCol()} ${it.coords.offset}")
            }
        }
        "usages" -> {
            val fileId = example.fileId(args[2])
            // A language without find usages, or no declaration at the offset, ends the command
            // without output.
            val finder = Example.language(args[2])?.findUsages ?: return@runBlocking
            val declaration = finder.getDeclaration(fileId, example.text(fileId), args[3].toInt()) ?: return@runBlocking
            println("${declaration.shortName} ${declaration.fileId.fullPath} ${declaration.coords.lineCol()}")
            finder.findUsages(index, example.fs, declaration)?.collect { inFile ->
                inFile.locations.forEach { println("${inFile.fileId.fullPath} ${it.lineCol()}") }
            }
        }
        else -> {
            // An unknown command is reported only after the folder has been indexed, then exits
            // with status 2.
            System.err.println("unknown command ${args[0]}")
            exitProcess(2)
        }
    }
}
