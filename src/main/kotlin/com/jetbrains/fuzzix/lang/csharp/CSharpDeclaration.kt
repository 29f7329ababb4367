/*
 * Models a C# declaration in an indexed file, keeping its source stubs so visibility follows their
 * modifiers.
 */
package com.jetbrains.fuzzix.lang.csharp

import com.jetbrains.fuzzix.Declaration
import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.TextPosition

class CSharpDeclaration(
  override val fileId: IndexedFileId,
  override val coords: TextPosition,
  override val shortName: String,
  val stubs: List<CSharpFileStub.DeclarationStub>
) : Declaration {
  override val visibilityScope: Declaration.VisibilityScope
    get() {
      // FILE only if every stub is Private; any non-private stub makes it PUBLIC. An empty list
      // yields FILE.
      return if (stubs.all { CSharpFileStub.ModifierFlags.Private in it.modifiers }) {
        Declaration.VisibilityScope.FILE
      } else {
        Declaration.VisibilityScope.PUBLIC
      }
    }

  override fun toString(): String {
    return "$shortName @${fileId.fullPath} ${coords.line}:${coords.offset}"
  }
}
