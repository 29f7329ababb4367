/*
 * Plugs C# support into the indexing framework by handing each hook to a separate helper:
 * CSharpStubBuilder builds stubs, CSharpNavigationMarkupBuilder builds references, CSharpResolver
 * resolves the caret, and CSharpFindDeclarations finds declarations.
 */
package com.jetbrains.fuzzix.lang.csharp

import com.jetbrains.fuzzix.FileStub
import com.jetbrains.fuzzix.FileStubDescriptor
import com.jetbrains.fuzzix.FuzzixLanguageFindDeclarationsProvider
import com.jetbrains.fuzzix.FuzzixLanguageGotoDefinitionProvider
import com.jetbrains.fuzzix.FuzzixLanguageProvider
import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.IndexedFs
import com.jetbrains.fuzzix.IndexedStubs
import com.jetbrains.fuzzix.NavigationReference
import com.jetbrains.fuzzix.NavigationTarget

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object CSharpLanguageProvider : FuzzixLanguageProvider, FuzzixLanguageGotoDefinitionProvider {
    override val stubDescriptor: List<FileStubDescriptor>
        get() = listOf(CSharpFileStub.stubDescriptor)

    override fun buildStub(
        fileId: IndexedFileId,
        text: String
    ): Map<FileStubDescriptor, FileStub> {
        // The map holds one entry, keyed by the same descriptor that stubDescriptor lists, and the
        // stub depends only on the text.
        return mapOf(CSharpFileStub.stubDescriptor to CSharpStubBuilder.buildStub(text))
    }

    /**
     * The object implements the goto-definition interface itself, so it returns itself.
     */
    override val gotoDefinition: FuzzixLanguageGotoDefinitionProvider
        get() = this

    override suspend fun getReferences(
        index: IndexedStubs,
        fileId: IndexedFileId,
        text: String
    ): List<NavigationReference> {
        return CSharpNavigationMarkupBuilder.build(index, fileId, text)
    }

    override suspend fun resolveReference(
        index: IndexedStubs,
        indexedFs: IndexedFs,
        fileId: IndexedFileId,
        text: String,
        caret: Int
    ): Flow<NavigationTarget> {
        // The flow is cold, so resolution runs only when collected, and each target the resolver
        // passes to the callback is emitted as it arrives.
        return flow {
            CSharpResolver.resolveCursor(index, fileId, text, caret) { this.emit(it) }
        }
    }

    /**
     * The type allows null, but C# always supplies a provider.
     */
    override val findDeclarations: FuzzixLanguageFindDeclarationsProvider?
        get() = CSharpFindDeclarations
}
