/*
 * Models a JVM source file's declarations as a tree that can be stored as bytes and indexed by
 * short name. Top-level classes hold their nested classes, methods and fields, and each one points
 * back to what contains it. Those back-links are set in init blocks as each container is built.
 * The deserializer builds the innermost objects first, so every link is in place once the
 * JvmFileStub exists. keys() flattens the tree with allClasses() and reports the short names for
 * the class, method and field indices.
 */
package com.jetbrains.fuzzix.lang.jvm

import com.jetbrains.fuzzix.FileStub
import com.jetbrains.fuzzix.FileStubDescriptor
import com.jetbrains.fuzzix.FileStubIndexDescriptor
import com.jetbrains.fuzzix.FileStubSerializer
import com.jetbrains.fuzzix.IndexKey
import com.jetbrains.fuzzix.TextPosition
import com.jetbrains.fuzzix.util.readBytes
import com.jetbrains.fuzzix.util.readTextPosition
import com.jetbrains.fuzzix.util.writeBytes
import com.jetbrains.fuzzix.util.writeTextPosition
import java.io.DataInput
import java.io.DataOutput
import java.util.EnumSet

/**
 * Stub of a JVM source file as the JVM sees it: its package, its language and its top-level
 * classes, together with their nested classes, methods and fields. Top-level functions and
 * properties of a Kotlin file live in a synthetic file class.
 */
data class JvmFileStub(val packageName: String, val language: JvmLanguage, val classes: List<ClassInfo>) : FileStub {
    /**
     * Only top-level classes get their file. Nested classes reach it through outerClass in
     * containingFile(). The ClassInfo objects are shared, so a copy() of this stub runs this again
     * and points them at the copy.
     */
    init {
        classes.forEach { it.file = this }
    }

    interface JvmDeclarationStub {
        val coords: TextPosition
        val shortName: String
        val modifiers: EnumSet<ModifierFlags>
        val containingClass: ClassInfo?

        fun containingFile(): JvmFileStub = containingClass!!.containingFile()

        /**
         * The key is the short name alone, so overloads and same-named classes in different
         * packages share one key.
         */
        fun indexKey(): IndexKey = IndexKey(shortName)
    }

    /**
     * Information about a supertype of a class, as written in the class header
     */
    data class SupertypeInfo(val shortName: String, val typeParameters: Int)

    /**
     * bit is a position in the Int mask the serializer stores, so a stored stub is only read
     * correctly while each entry keeps its bit. With bits 0..10, the mask fits an Int.
     */
    enum class ModifierFlags(val bit: Int) {
        Public(0),
        Private(1),
        Protected(2),
        Package(3),
        Static(4),
        Final(5),
        Ctor(6),
        // Kotlin `internal`: visible only inside its own root
        KtInternal(7),
        // A member of a Kotlin object or companion object, reached through the class name
        KtStatic(8),
        // The file class holding a Kotlin file's top-level functions and properties
        KtSynthetic(9),
        KtCompanion(10),
    }

    /**
     * Members and nested classes passed in are claimed by this class's init. The same instance
     * cannot belong to two classes, because the last owner wins.
     */
    data class ClassInfo(
        override val coords: TextPosition,
        override val shortName: String,
        val typeParameters: Int,
        override val modifiers: EnumSet<ModifierFlags>,
        val superTypes: List<SupertypeInfo>,
        val nestedClasses: List<ClassInfo>,
        val methods: List<MethodInfo>,
        val fields: List<FieldInfo>,
    ) : JvmDeclarationStub {
        /**
         * Back-references live in the body, so they stay out of equals, hashCode and toString.
         */
        var outerClass: ClassInfo? = null
        /**
         * Set only on top-level classes by JvmFileStub's init. containingFile() never reads it on
         * a nested class, because it goes through outerClass first.
         */
        internal lateinit var file: JvmFileStub
        override val containingClass get() = outerClass

        /**
         * Children are constructed before their parent, so linking here leaves every
         * back-reference set once the top-level class exists.
         */
        init {
            nestedClasses.forEach { it.outerClass = this }
            methods.forEach { it.containingClass = this }
            fields.forEach { it.containingClass = this }
        }

        /**
         * Example: for a class nested twice, this walks Inner to Middle to Outer, then returns
         * Outer.file.
         */
        override fun containingFile(): JvmFileStub = outerClass?.containingFile() ?: file
    }

    /**
     * typeParameters and argsLo..argsHi are stored as given. Lookups by name compare them
     * afterwards rather than through the index key.
     */
    data class MethodInfo(
        override val coords: TextPosition,
        override val shortName: String,
        val typeParameters: Int,
        override val modifiers: EnumSet<ModifierFlags>,
        val argsLo: Int,
        val argsHi: Int,
        /**
         * The property a synthetic accessor stands for
         */
        val ktPropertyName: String? = null,
    ) : JvmDeclarationStub {
        /**
         * Set by the owning ClassInfo's init. Reading it on a method not yet placed in a class
         * throws UninitializedPropertyAccessException.
         */
        override lateinit var containingClass: ClassInfo
    }

    data class FieldInfo(
        override val coords: TextPosition,
        override val shortName: String,
        override val modifiers: EnumSet<ModifierFlags>,
    ) : JvmDeclarationStub {
        override lateinit var containingClass: ClassInfo
    }

    companion object {
        private val Serializer = object : FileStubSerializer {
            override fun serialize(record: FileStub): ByteArray = writeBytes { output ->
                val stub = record as JvmFileStub
                output.writeUTF(stub.packageName)
                output.writeInt(stub.language.ordinal)
                output.writeInt(stub.classes.size)
                stub.classes.forEach { serializeClassInfo(output, it) }
            }

            override fun deserialize(bytes: ByteArray): JvmFileStub = readBytes(bytes) { input ->
                val packageName = input.readUTF()
                // The ordinal indexes JvmLanguage.entries, so an ordinal without an entry throws
                // IndexOutOfBoundsException.
                val language = JvmLanguage.entries[input.readInt()]
                // The count is read once before mapping, and each class is read in the order it
                // was written.
                JvmFileStub(packageName, language, (0 until input.readInt()).map { deserializeClassInfo(input) })
            }

            // The read order must match serializeClassInfo exactly.
            private fun deserializeClassInfo(input: DataInput): ClassInfo {
                val position = input.readTextPosition()
                val shortName = input.readUTF()
                val typeParameters = input.readInt()
                val modifiers = input.readInt().toModifiers()
                val superTypes = (0 until input.readInt()).map { SupertypeInfo(input.readUTF(), input.readInt()) }
                // Nested classes sit between supertypes and methods in the byte stream. Recursion
                // here follows the class nesting depth.
                val nestedClasses = (0 until input.readInt()).map { deserializeClassInfo(input) }
                val methods = (0 until input.readInt()).map {
                    // Kotlin evaluates arguments left to right, so these reads happen in exactly
                    // the order serializeClassInfo writes the method.
                    MethodInfo(input.readTextPosition(), input.readUTF(), input.readInt(), input.readInt().toModifiers(),
                               input.readInt(), input.readInt(), if (input.readBoolean()) input.readUTF() else null)
                }
                val fields = (0 until input.readInt()).map {
                    FieldInfo(input.readTextPosition(), input.readUTF(), input.readInt().toModifiers())
                }
                return ClassInfo(position, shortName, typeParameters, modifiers, superTypes, nestedClasses, methods, fields)
            }

            private fun serializeClassInfo(output: DataOutput, clazz: ClassInfo) {
                output.writeTextPosition(clazz.coords)
                output.writeUTF(clazz.shortName)
                output.writeInt(clazz.typeParameters)
                output.writeInt(clazz.modifiers.toInt())
                output.writeInt(clazz.superTypes.size)
                clazz.superTypes.forEach {
                    output.writeUTF(it.shortName)
                    output.writeInt(it.typeParameters)
                }
                output.writeInt(clazz.nestedClasses.size)
                clazz.nestedClasses.forEach { serializeClassInfo(output, it) }
                output.writeInt(clazz.methods.size)
                clazz.methods.forEach { method ->
                    output.writeTextPosition(method.coords)
                    output.writeUTF(method.shortName)
                    output.writeInt(method.typeParameters)
                    output.writeInt(method.modifiers.toInt())
                    output.writeInt(method.argsLo)
                    output.writeInt(method.argsHi)
                    // writeUTF takes no null, so a boolean tells the reader whether a property
                    // name follows.
                    output.writeBoolean(method.ktPropertyName != null)
                    method.ktPropertyName?.let { output.writeUTF(it) }
                }
                output.writeInt(clazz.fields.size)
                clazz.fields.forEach { field ->
                    output.writeTextPosition(field.coords)
                    output.writeUTF(field.shortName)
                    output.writeInt(field.modifiers.toInt())
                }
            }

            // Example: {Public, Static} gives (1 shl 0) or (1 shl 4) = 17.
            private fun EnumSet<ModifierFlags>.toInt(): Int =
                fold(0) { acc, modifier -> acc or (1 shl modifier.bit) }

            // Only bits that match an entry become flags, so 17 reads back as {Public, Static} and
            // any other bit is dropped.
            private fun Int.toModifiers(): EnumSet<ModifierFlags> =
                ModifierFlags.entries.filterTo(EnumSet.noneOf(ModifierFlags::class.java)) { this and (1 shl it.bit) != 0 }
        }

        /**
         * With id "Jvm" and version 1, these stubs are stored under "Jvm.v1".
         */
        val stubDescriptor: FileStubDescriptor = object : FileStubDescriptor("Jvm", 1) {
            override val serializer get() = Serializer
            // A getter, because the index descriptors below are initialized after stubDescriptor.
            override val indices get() = listOf(classIndex, methodIndex, fieldIndex)
        }
        val classIndex: FileStubIndexDescriptor = FileStubIndexDescriptor(stubDescriptor, "class", true)
        val methodIndex: FileStubIndexDescriptor = FileStubIndexDescriptor(stubDescriptor, "method", true)
        val fieldIndex: FileStubIndexDescriptor = FileStubIndexDescriptor(stubDescriptor, "field", true)
    }

    /**
     * Depth-first in pre-order, so each outer class comes before its nested classes.
     */
    fun allClasses(): List<ClassInfo> {
        // Pre-order recursion: a class is added, then its nested classes, before the next sibling.
        val result = arrayListOf<ClassInfo>()
        fun collect(clazz: ClassInfo) {
            result.add(clazz)
            clazz.nestedClasses.forEach { collect(it) }
        }
        classes.forEach { collect(it) }
        return result
    }

    /**
     * Constructors and private methods are left out of the method index, and private fields out of
     * the field index; lookups still see them in the current file's own stub.
     */
    override fun keys(): Map<FileStubIndexDescriptor, Set<IndexKey>> {
        // Nested and private classes are indexed too, and sets collapse repeated names into one
        // key per index.
        val allClasses = allClasses()
        val methods = allClasses.flatMap { it.methods }
            .filter { ModifierFlags.Ctor !in it.modifiers && ModifierFlags.Private !in it.modifiers }
        val fields = allClasses.flatMap { it.fields }.filter { ModifierFlags.Private !in it.modifiers }
        return mapOf(
            classIndex to allClasses.map { it.indexKey() }.toSet(),
            methodIndex to methods.map { it.indexKey() }.toSet(),
            fieldIndex to fields.map { it.indexKey() }.toSet(),
        )
    }
}
