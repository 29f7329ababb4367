/*
 * Answers name queries for C# classes, methods and fields by checking the stub of the file being
 * processed, then the shared stub index. Each contains call returns true as soon as the current
 * file has a member with that short name; otherwise it asks the index whether the key exists. Each
 * lookup call passes matches to a suspending callback, tagging each with the file id and stub it
 * came from. Call init first, because until then currentFileStub is null and only the index is
 * consulted.
 */
package com.jetbrains.fuzzix.lang.csharp

import com.jetbrains.fuzzix.IndexKey
import com.jetbrains.fuzzix.IndexedFileId
import com.jetbrains.fuzzix.IndexedStubs

class CSharpIndexFacade(val index: IndexedStubs, val fileId: IndexedFileId) {

    /**
     * Set only by init; null means no C# stub is loaded for fileId.
     */
    var currentFileStub: CSharpFileStub? = null

    // Loads the stub of the file being processed; anything that is not a C# stub becomes null.
    suspend fun init() {
        currentFileStub = index.getStub(CSharpFileStub.stubDescriptor, fileId) as? CSharpFileStub
    }

    suspend fun containsClass(name: String): Boolean {
        // A null stub makes the chain yield null, and null == true is false, so the query falls
        // through to the index instead of failing.
        if (currentFileStub?.allClasses()?.any { it.shortName == name } == true) return true
        return index.containsKey(CSharpFileStub.classIndex, IndexKey(name))
    }

    // Reports matches from the current file first, then those found through the index.
    suspend fun lookupClasses(name: String, body: suspend (ResolveTarget<CSharpFileStub.ClassInfo>) -> Unit) {
        currentFileStub?.let { stub ->
            stub.allClasses().filter { it.shortName == name }.forEach { body(ResolveTarget(fileId, stub, it)) }
        }
        index.lookup<CSharpFileStub>(CSharpFileStub.classIndex, IndexKey(name)).collect { (foundFileId) ->
            val stub = index.getStub(CSharpFileStub.stubDescriptor, foundFileId) as? CSharpFileStub ?: return@collect
            // The index key only selects files, so this filter keeps just the classes in that file
            // whose short name equals name.
            stub.allClasses().filter { it.shortName == name }.forEach { body(ResolveTarget(foundFileId, stub, it)) }
        }
    }

    suspend fun containsMethod(name: String): Boolean {
        // Methods from every class in the file are pooled, so a match in any class counts.
        if (currentFileStub?.allClasses()?.flatMap { it.methods }?.any { it.shortName == name } == true) return true
        return index.containsKey(CSharpFileStub.methodIndex, IndexKey(name))
    }

    // Reports matches from the current file first, then those found through the index.
    suspend fun lookupMethods(name: String, body: suspend (ResolveTarget<CSharpFileStub.MethodInfo>) -> Unit) {
        currentFileStub?.let { stub ->
            stub.allClasses().forEach { cls ->
                cls.methods.filter { it.shortName == name }.forEach { body(ResolveTarget(fileId, stub, it)) }
            }
        }
        index.lookup<CSharpFileStub>(CSharpFileStub.methodIndex, IndexKey(name)).collect { (foundFileId) ->
            val stub = index.getStub(CSharpFileStub.stubDescriptor, foundFileId) as? CSharpFileStub ?: return@collect
            // Every class is scanned, so one file can report several methods with the same name.
            stub.allClasses().forEach { cls ->
                cls.methods.filter { it.shortName == name }.forEach { body(ResolveTarget(foundFileId, stub, it)) }
            }
        }
    }

    suspend fun containsField(name: String): Boolean {
        if (currentFileStub?.allClasses()?.flatMap { it.fields }?.any { it.shortName == name } == true) return true
        return index.containsKey(CSharpFileStub.fieldIndex, IndexKey(name))
    }

    // Reports matches from the current file first, then those found through the index.
    suspend fun lookupFields(name: String, body: suspend (ResolveTarget<CSharpFileStub.FieldInfo>) -> Unit) {
        currentFileStub?.let { stub ->
            stub.allClasses().forEach { cls ->
                cls.fields.filter { it.shortName == name }.forEach { body(ResolveTarget(fileId, stub, it)) }
            }
        }
        index.lookup<CSharpFileStub>(CSharpFileStub.fieldIndex, IndexKey(name)).collect { (foundFileId) ->
            val stub = index.getStub(CSharpFileStub.stubDescriptor, foundFileId) as? CSharpFileStub ?: return@collect
            stub.allClasses().forEach { cls ->
                cls.fields.filter { it.shortName == name }.forEach { body(ResolveTarget(foundFileId, stub, it)) }
            }
        }
    }
}
