package com.jetbrains.fuzzix.lang.jvm

import com.jetbrains.fuzzix.FileStubIndexDescriptor
import com.jetbrains.fuzzix.IndexKey
import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.IndexedStubs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class JvmIndexFacade(val index: IndexedStubs, val fileId: IndexedFileId) {

    /**
     * Empty until init() runs, or when the index holds no JVM stub for the file.
     */
    var currentFileStub = JvmFileStub("", JvmLanguage.Kotlin, emptyList())
        private set

    // Loads the stub of the file being processed.
    suspend fun init() {
        (index.getStub(JvmFileStub.stubDescriptor, fileId) as? JvmFileStub)?.let { currentFileStub = it }
    }

    suspend fun containsClass(name: String): Boolean =
        currentFileStub.allClasses().any { it.shortName == name } || index.containsKey(JvmFileStub.classIndex, IndexKey(name))

    suspend fun containsMethod(name: String): Boolean =
        currentFileStub.allClasses().any { cls -> cls.methods.any { it.shortName == name } } ||
            index.containsKey(JvmFileStub.methodIndex, IndexKey(name))

    suspend fun containsField(name: String): Boolean =
        currentFileStub.allClasses().any { cls -> cls.fields.any { it.shortName == name } } ||
            index.containsKey(JvmFileStub.fieldIndex, IndexKey(name))

    suspend fun lookupClasses(name: String, body: suspend (JvmResolveTarget<JvmFileStub.ClassInfo>) -> Unit) =
        lookup(JvmFileStub.classIndex, name, body) { listOf(it) }

    suspend fun lookupMethods(name: String, body: suspend (JvmResolveTarget<JvmFileStub.MethodInfo>) -> Unit) =
        lookup(JvmFileStub.methodIndex, name, body) { it.methods }

    suspend fun lookupFields(name: String, body: suspend (JvmResolveTarget<JvmFileStub.FieldInfo>) -> Unit) =
        lookup(JvmFileStub.fieldIndex, name, body) { it.fields }

    /**
     * Reports matches from the current file first, then those of the other files the index finds;
     * the current file is not reported twice.
     */
    private suspend fun <T : JvmFileStub.JvmDeclarationStub> lookup(
        indexDescriptor: FileStubIndexDescriptor,
        name: String,
        body: suspend (JvmResolveTarget<T>) -> Unit,
        members: (JvmFileStub.ClassInfo) -> List<T>,
    ) {
        suspend fun report(fileId: IndexedFileId, stub: JvmFileStub) {
            stub.allClasses().forEach { cls ->
                members(cls).filter { it.shortName == name }.forEach { body(JvmResolveTarget(fileId, stub, it)) }
            }
        }
        report(fileId, currentFileStub)
        index.lookup<JvmFileStub>(indexDescriptor, IndexKey(name)).collect { (foundFileId, stub) ->
            if (foundFileId != fileId) report(foundFileId, stub)
        }
    }

    /**
     * The class itself (unless [includeSelf] is false) and then its superclasses, breadth first, each
     * once. A supertype is looked up by its short name and type parameter count.
     */
    fun forAllSuperclassesOf(
        target: JvmResolveTarget<JvmFileStub.ClassInfo>,
        includeSelf: Boolean = true
    ): Flow<JvmResolveTarget<JvmFileStub.ClassInfo>> = flow {
        val visited = hashSetOf(target.fileId to target.target)
        if (includeSelf) emit(target)
        val queue = ArrayDeque(listOf(target))
        while (queue.isNotEmpty()) {
            for (superType in queue.removeFirst().target.superTypes) {
                lookupClasses(superType.shortName) { candidate ->
                    if (candidate.target.typeParameters == superType.typeParameters && visited.add(candidate.fileId to candidate.target)) {
                        emit(candidate)
                        queue.addLast(candidate)
                    }
                }
            }
        }
    }
}
