/*
 * Finds JVM declarations whose names match a pattern by going through the class, method and field
 * indices in turn. For each index, IndexKeyMatcher yields the matching keys. The files stored
 * under each key are then scanned again with that index's own filter, and each surviving stub
 * becomes one JvmDeclaration.
 */
package com.jetbrains.fuzzix.lang.jvm

import com.jetbrains.fuzzix.Declaration
import com.jetbrains.fuzzix.FileStubIndexDescriptor
import com.jetbrains.fuzzix.FuzzixLanguageFindDeclarationsProvider
import com.jetbrains.fuzzix.IdentifierMatcher
import com.jetbrains.fuzzix.IndexedStubs
import com.jetbrains.fuzzix.util.IndexKeyMatcher

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object JvmFindDeclarations : FuzzixLanguageFindDeclarationsProvider {
  override suspend fun findDeclarations(index: IndexedStubs, matcher: IdentifierMatcher): Flow<Declaration> {
    // The flow is cold, so no index lookup runs until a caller collects it.
    return flow {
      // Classes first, then methods, then fields; each index lists the declarations its keys came from.
      val indices: List<Pair<FileStubIndexDescriptor, (JvmFileStub) -> List<JvmFileStub.JvmDeclarationStub>>> = listOf(
        JvmFileStub.classIndex to { stub -> stub.allClasses().filter { JvmFileStub.ModifierFlags.KtSynthetic !in it.modifiers } },
        JvmFileStub.methodIndex to { stub -> stub.allClasses().flatMap { it.methods }.filter { it.indexed() } },
        JvmFileStub.fieldIndex to { stub -> stub.allClasses().flatMap { it.fields }.filter { it.indexed() } },
      )
      // The class filter drops synthetic file classes, so a Kotlin file's holder of top-level
      // members is never reported as a class.
      for ((indexDescriptor, declarations) in indices) {
        // Each match carries the stored key and the exact identifier it stands for.
        for (symbol in IndexKeyMatcher.matched(index, indexDescriptor, matcher)) {
          // Files sharing this key may hold other names, so declarations are re-filtered by exact
          // identifier.
          index.lookup<JvmFileStub>(indexDescriptor, symbol.key).collect { (fileId, stub) ->
            declarations(stub).filter { it.shortName == symbol.identifier }.forEach { declaration ->
              emit(JvmDeclaration(fileId, declaration.coords, declaration.shortName, listOf(declaration)))
            }
          }
        }
      }
    }
  }

  /**
   * Leaves out constructors and private members, the same test keys() applies when filling the
   * method index.
   */
  private fun JvmFileStub.JvmDeclarationStub.indexed() =
    JvmFileStub.ModifierFlags.Ctor !in modifiers && JvmFileStub.ModifierFlags.Private !in modifiers
}
