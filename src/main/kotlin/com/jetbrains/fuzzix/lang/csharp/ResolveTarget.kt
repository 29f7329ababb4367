package com.jetbrains.fuzzix.lang.csharp

import com.jetbrains.fuzzix.IndexedFileId

/**
 * Identifier of the resolved C# class and parsed information as C# file stub
 */
data class ResolveTarget<T : CSharpFileStub.DeclarationStub>(
    val fileId: IndexedFileId,
    val fileStub: CSharpFileStub,
    val target: T
) {
    /**
     * Non-class targets, or a missing nested list, give an empty list.
     */
    fun nestedClasses() = (target as? CSharpFileStub.ClassInfo)?.nestedClasses.orEmpty()
}
