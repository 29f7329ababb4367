/*
 * Kotlin support for the indexer: each file is parsed once into an AST that feeds two stub
 * builders, and editor requests are served by short-lived helper objects. Goto-definition and
 * find-usages are answered by this object itself, while declaration lookup goes to the shared JVM
 * implementation. Each request builds its own parser, resolver or usages helper, so no parser
 * state is shared between calls.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.Declaration
import com.jetbrains.fuzzix.FileStub
import com.jetbrains.fuzzix.FileStubDescriptor
import com.jetbrains.fuzzix.FindUsagesInFile
import com.jetbrains.fuzzix.FuzzixLanguageFindDeclarationsProvider
import com.jetbrains.fuzzix.FuzzixLanguageFindUsagesProvider
import com.jetbrains.fuzzix.FuzzixLanguageGotoDefinitionProvider
import com.jetbrains.fuzzix.FuzzixLanguageProvider
import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.IndexedFs
import com.jetbrains.fuzzix.IndexedStubs
import com.jetbrains.fuzzix.NavigationReference
import com.jetbrains.fuzzix.NavigationTarget
import com.jetbrains.fuzzix.TextPosition
import com.jetbrains.fuzzix.lang.FleetAst
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.lang.jvm.JvmFindDeclarations

import fleet.org.jetbrains.kotlin.KotlinPsiParser

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object KotlinLanguageProvider : FuzzixLanguageProvider, FuzzixLanguageGotoDefinitionProvider,
                                FuzzixLanguageFindUsagesProvider {
    /**
     * A factory rather than one parser instance, so every call gets a new KotlinPsiParser; helpers
     * such as KotlinResolver receive the factory itself instead of a parser.
     */
    private val parserFactory = { KotlinPsiParser() }

    /**
     * Lists the same two descriptors that buildStub uses as map keys; the getter builds a new list
     * on each access.
     */
    override val stubDescriptor: List<FileStubDescriptor>
        get() = listOf(JvmFileStub.stubDescriptor, KotlinRefsStub.stubDescriptor)

    override fun buildStub(fileId: IndexedFileId, text: String): Map<FileStubDescriptor, FileStub> {
        // The same AST feeds both builders below. The JVM stub gets only the file name, while the
        // refs stub gets the whole fileId.
        val ast = FleetAst(text, parserFactory())
        return mapOf(
            JvmFileStub.stubDescriptor to KotlinStubBuilder().build(fileId.fileName, ast),
            KotlinRefsStub.stubDescriptor to KotlinRefsBuilder().build(fileId, ast),
        )
    }

    /**
     * Returns this object, since it implements both provider interfaces itself.
     */
    override val gotoDefinition: FuzzixLanguageGotoDefinitionProvider get() = this
    override val findUsages: FuzzixLanguageFindUsagesProvider get() = this
    override val findDeclarations: FuzzixLanguageFindDeclarationsProvider get() = JvmFindDeclarations

    override suspend fun getReferences(
        index: IndexedStubs,
        fileId: IndexedFileId,
        text: String,
    ): List<NavigationReference> =
        KotlinNavigationMarkupBuilder(parserFactory()).build(index, fileId, text)

    override suspend fun resolveReference(
        index: IndexedStubs, indexedFs: IndexedFs, fileId: IndexedFileId, text: String, caret: Int
    ): Flow<NavigationTarget> = flow {
        KotlinResolver(parserFactory).resolveCursor(index, fileId, text, caret) { emit(it) }
    }

    /**
     * All three usages entry points build a fresh KotlinFindUsagesProvider from the parser
     * factory.
     */
    override suspend fun getDeclaration(fileId: IndexedFileId, text: String, caret: Int): Declaration? =
        KotlinFindUsagesProvider(parserFactory).getDeclaration(fileId, text, caret)

    override suspend fun findUsagesInFile(index: IndexedStubs, indexedFs: IndexedFs, fileId: IndexedFileId, text: String, declaration: Declaration): List<TextPosition> =
        KotlinFindUsagesProvider(parserFactory).findUsagesInFile(index, fileId, text, declaration)

    override suspend fun findUsages(index: IndexedStubs, indexedFs: IndexedFs, declaration: Declaration): Flow<FindUsagesInFile> =
        KotlinFindUsagesProvider(parserFactory).findUsages(index, indexedFs, declaration)
}
