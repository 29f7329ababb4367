/*
 * Represents a declaration known only inside one file, acting both as a JVM declaration stub and
 * as a navigable Declaration, with no modifiers, no containing class and file-only visibility.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.Declaration
import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.TextPosition
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub

import java.util.EnumSet

class KotlinLocalDeclaration(
  override val fileId: IndexedFileId,
  override val coords: TextPosition,
  override val shortName: String,
) : JvmFileStub.JvmDeclarationStub, Declaration {
  /**
   * An empty set, so any modifier check on a local declaration finds no flags.
   */
  override val modifiers: EnumSet<JvmFileStub.ModifierFlags> = EnumSet.noneOf(JvmFileStub.ModifierFlags::class.java)

  /**
   * Always null.
   */
  override val containingClass: JvmFileStub.ClassInfo? = null

  // Local declarations are only visible inside their own file
  override val visibilityScope: Declaration.VisibilityScope = Declaration.VisibilityScope.FILE
}
