package com.jetbrains.fuzzix

interface FuzzixLanguageProvider {

  /**
   * Each descriptor listed here needs an entry in the map buildStub returns.
   */
  val stubDescriptor: List<FileStubDescriptor>

  // must generate stubs for all supported stubs
  // if any of buildStubs fail - exception should be thrown
  fun buildStub(fileId: IndexedFileId, text: String): Map<FileStubDescriptor, FileStub>

  /**
   * These optional features default to null for a language that does not provide them.
   */
  val gotoDefinition: FuzzixLanguageGotoDefinitionProvider? get() = null

  val findUsages: FuzzixLanguageFindUsagesProvider? get() = null

  val findDeclarations: FuzzixLanguageFindDeclarationsProvider? get() = null
}
