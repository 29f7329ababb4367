/*
 * Writes a folder of source files, indexes it through Example, and answers the example's requests
 * as plain strings such as "Point Geo/Point.cs 3:18". A test writes the files, then indexes them.
 * It may pass a shared InMemoryStorageMap to see reuse across runs. It then queries declarations,
 * references or definitions at a caret located by a text snippet.
 */
package com.jetbrains.fuzzix.example

import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.TextPosition
import com.jetbrains.fuzzix.storage.InMemoryStorageMap
import com.jetbrains.fuzzix.util.CHIdentifierMatcher
import kotlinx.coroutines.flow.toList
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/**
 * A folder of source files indexed as the example indexes it, with the example's requests.
 */
internal class ExampleFixture(files: Map<String, String>, val dir: Path) {
    init {
        write(files)
    }

    /**
     * Creates missing parent folders so nested paths such as "Geo/Point.cs" can be written;
     * writing an existing path replaces its text.
     */
    fun write(files: Map<String, String>) = files.forEach { (path, text) ->
        dir.resolve(path).also { it.parent.createDirectories() }.writeText(text)
    }

    /**
     * Passing the map from an earlier run lets the new index reuse what that run stored.
     */
    suspend fun indexed(map: InMemoryStorageMap = InMemoryStorageMap()) = Example(dir, map).also { it.indexFolder() }

    companion object {
        /**
         * Converts the zero-based line and column to a one-based "line:col".
         */
        fun TextPosition.at() = "${line + 1}:${col + 1}"

        suspend fun Example.caret(path: String, snippet: String): Pair<IndexedFileId, Int> {
            val fileId = fileId(path)
            // The caret is the first occurrence of the snippet; a missing snippet fails the check
            // with the snippet as its message.
            return fileId to text(fileId).indexOf(snippet).also { check(it >= 0) { snippet } }
        }

        /**
         * distinct queries each provider once, even when several map keys lead to the same
         * provider.
         */
        suspend fun Example.declarations(pattern: String) = Example.languages.values.distinct().flatMap { language ->
            language.findDeclarations!!.findDeclarations(index, CHIdentifierMatcher(pattern))!!.toList()
                .map { "${it.shortName} ${it.fileId.fullPath} ${it.coords.at()}" }
        }

        suspend fun Example.references(path: String): List<String> {
            val fileId = fileId(path)
            val text = text(fileId)
            return Example.language(path)!!.gotoDefinition!!.getReferences(index, fileId, text)!!
                .map { "${it.type.char} ${text.substring(it.offset, it.offset + it.length)}" }
        }

        suspend fun Example.goto(path: String, snippet: String): List<String> {
            val (fileId, caret) = caret(path, snippet)
            return Example.language(path)!!.gotoDefinition!!.resolveReference(index, fs, fileId, text(fileId), caret)!!.toList()
                .map { "${it.file.fullPath} ${it.coords.at()}" }
        }
    }
}
