package com.jetbrains.fuzzix.lang.jvm

import com.jetbrains.fuzzix.Declaration
import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.TextPosition

class JvmDeclaration(
    override val fileId: IndexedFileId,
    override val coords: TextPosition,
    override val shortName: String,
    val stubs: List<JvmFileStub.JvmDeclarationStub>
) : Declaration {
    /**
     * FILE only when every stub is private; any other stub makes it PUBLIC.
     */
    override val visibilityScope: Declaration.VisibilityScope
        get() = if (stubs.all { JvmFileStub.ModifierFlags.Private in it.modifiers }) {
            Declaration.VisibilityScope.FILE
        } else {
            Declaration.VisibilityScope.PUBLIC
        }

    override fun toString(): String {
        return "$shortName @${fileId.fullPath} ${coords.line}:${coords.offset}"
    }
}

/**
 * The same declaration keeping only its class stubs
 */
fun JvmDeclaration.asClassDeclaration(): JvmDeclaration =
    JvmDeclaration(fileId, coords, shortName, stubs.filterIsInstance<JvmFileStub.ClassInfo>())
