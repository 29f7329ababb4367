package com.jetbrains.fuzzix

import kotlinx.coroutines.flow.Flow

/**
 * Declarations are streamed as a Flow, so results can arrive one at a time.
 */
interface FuzzixLanguageFindDeclarationsProvider {

  // this method should be able to find declarations of parameters
  suspend fun findDeclarations(index: IndexedStubs, matcher: IdentifierMatcher): Flow<Declaration>?
}
