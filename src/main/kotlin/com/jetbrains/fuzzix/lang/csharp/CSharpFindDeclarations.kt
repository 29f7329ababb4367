/*
 * Finds C# class declarations for a name matcher as a lazy flow: each matching class-index key is
 * looked up, and the classes in its stubs are filtered by exact short name.
 */
package com.jetbrains.fuzzix.lang.csharp

import com.jetbrains.fuzzix.Declaration
import com.jetbrains.fuzzix.FuzzixLanguageFindDeclarationsProvider
import com.jetbrains.fuzzix.IdentifierMatcher
import com.jetbrains.fuzzix.IndexedStubs
import com.jetbrains.fuzzix.util.IndexKeyMatcher

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object CSharpFindDeclarations : FuzzixLanguageFindDeclarationsProvider {
  override suspend fun findDeclarations(index: IndexedStubs, matcher: IdentifierMatcher): Flow<Declaration> {
    return flow {
      for (symbol in IndexKeyMatcher.matched(index, CSharpFileStub.classIndex, matcher)) {
        val colliding = index.lookup<CSharpFileStub>(CSharpFileStub.classIndex, symbol.key)
        colliding.collect { (fileId, stub) ->
          val matchedClasses =
          stub.allClasses().filter { it.shortName == symbol.identifier }
          matchedClasses.forEach { classDef ->
            emit(CSharpDeclaration(fileId, classDef.coords, classDef.shortName, listOf(classDef)))
          }
        }
      }
    }
  }
}
