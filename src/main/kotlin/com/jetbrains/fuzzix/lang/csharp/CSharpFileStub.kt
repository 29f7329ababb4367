/*
 * Holds a parsed C# file as a tree of classes, each carrying its supertypes, nested classes,
 * methods and fields, and turns it into index keys for three name indices. The serializer writes
 * the tree depth-first as length-prefixed binary records and reads it back in the same order.
 * Because back-links are not written, deserialization restores them by setting each nested class's
 * outer class and each member's containing class. Those links must be set before `containingClass`
 * is read, since the member versions are lateinit.
 */
package com.jetbrains.fuzzix.lang.csharp

import com.jetbrains.fuzzix.FileStub
import com.jetbrains.fuzzix.FileStubDescriptor
import com.jetbrains.fuzzix.FileStubIndexDescriptor
import com.jetbrains.fuzzix.FileStubSerializer
import com.jetbrains.fuzzix.IndexKey
import com.jetbrains.fuzzix.TextPosition
import com.jetbrains.fuzzix.util.readTextPosition
import com.jetbrains.fuzzix.util.writeTextPosition
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInput
import java.io.DataInputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.util.EnumSet

/**
 * Stub of a C# file: the top-level classes it declares, together with their nested classes, methods and fields.
 */
data class CSharpFileStub(val classes: List<ClassInfo>) : FileStub {
    /**
     * Common view of classes, methods and fields; the index key is the short name alone, so
     * same-named declarations in one file yield a single key.
     */
    sealed interface DeclarationStub : Comparable<DeclarationStub> {
        val coords: TextPosition
        val shortName: String
        val modifiers: EnumSet<ModifierFlags>
        val containingClass: ClassInfo?
        fun indexKey(): IndexKey = IndexKey(shortName)
    }

    /**
     * Information about supertype of a class
     */
    data class SupertypeInfo(val shortName: String, val typeParameters: Int)

    /**
     * Each bit is a position in the Int mask stored on disk, so changing a value changes how
     * stored stubs decode; every bit must stay below 32 for `1 shl bit` to work.
     */
    enum class ModifierFlags(val bit: Int) {
        Public(0),
        Internal(1),
        Protected(2),
        Private(3),
        Sealed(4),
        Override(5),
        Static(6),
        Ctor(9),
        Void(10),
        Extension(11),
        Read(12),
        Write(13),
        Interface(18),
        Enum(19),
    }


    /**
     * One node of the class tree; top-level classes sit in the stub's list, nested ones in their
     * outer class's `nestedClasses`.
     */
    data class ClassInfo(
        /**
         * fully qualified name of the class is namespace + "." + name
         */
        val namespace: String,
        override val coords: TextPosition,
        override val shortName: String,
        val typeParameters: Int,
        override val modifiers: EnumSet<ModifierFlags>,
        val superTypes: List<SupertypeInfo>,
        val nestedClasses: List<ClassInfo>,
        val methods: List<MethodInfo>,
        val fields: List<FieldInfo>,
    ) : DeclarationStub {
        /**
         * Null for top-level classes. Declared in the body rather than the constructor, so the
         * data-class `equals`, `hashCode`, `toString` and `copy` ignore it, which keeps the outer
         * and nested links from recursing into each other.
         */
        var outerClass: ClassInfo? = null
        override val containingClass get() = outerClass

        /**
         * Fully qualified name of the class; just the short name when there is no namespace
         */
        val fqn: String get() = if (namespace.isEmpty()) shortName else "$namespace.$shortName"

        /**
         * Delegates to the shared ordering so classes, methods and fields can be sorted together.
         */
        override fun compareTo(other: DeclarationStub): Int =
            compare(this, other)
    }

    /**
     * `argsLo` and `argsHi` are stored and restored as written; nothing here interprets them.
     */
    data class MethodInfo(
        override val coords: TextPosition,
        override val shortName: String,
        val typeParameters: Int,
        override val modifiers: EnumSet<ModifierFlags>,
        val argsLo: Int,
        val argsHi: Int,
    ) : DeclarationStub {
        /**
         * Reading this before it is assigned throws `UninitializedPropertyAccessException`, so any
         * instance built outside the deserializer must have it set by the caller. As a body
         * property it is also left out of `equals`.
         */
        override lateinit var containingClass: ClassInfo

        override fun compareTo(other: DeclarationStub): Int =
            compare(this, other)
    }

    data class FieldInfo(
        override val coords: TextPosition,
        override val shortName: String,
        override val modifiers: EnumSet<ModifierFlags>,
    ) : DeclarationStub {
        /**
         * Like the method link, this is lateinit and outside data-class equality; the deserializer
         * assigns it right after constructing the owning class.
         */
        override lateinit var containingClass: ClassInfo

        override fun compareTo(other: DeclarationStub): Int =
            compare(this, other)
    }


    companion object {
        /**
         * The read order below must match the write order exactly, because the format has no field
         * tags or delimiters.
         */
        private val Serializer = object : FileStubSerializer {
            override fun serialize(record: FileStub): ByteArray {
                val stub = record as CSharpFileStub
                val byteArrayOutputStream = ByteArrayOutputStream()
                val output: DataOutput = DataOutputStream(byteArrayOutputStream)

                // Count prefix; the reader uses it to know how many class records follow. With
                // zero classes the output is just this Int.
                output.writeInt(stub.classes.size)
                stub.classes.forEach { serializeClassInfo(output, it) }

                return byteArrayOutputStream.toByteArray()
            }

            override fun deserialize(bytes: ByteArray): CSharpFileStub {
                val input: DataInput = DataInputStream(ByteArrayInputStream(bytes))

                // A negative count would give an empty range, so reading would yield no classes.
                val nClasses = input.readInt()
                val classes = (0 until nClasses).map { deserializeClassInfo(input) }

                return CSharpFileStub(classes)
            }

            // Reads in write order: position, short name, then namespace. The constructor takes
            // namespace first, so the argument order below differs from the read order on purpose.
            private fun deserializeClassInfo(input: DataInput): ClassInfo {
                val position = input.readTextPosition()
                val shortName = input.readUTF()
                val namespace = input.readUTF()
                val typeParamsCount = input.readInt()
                val modifiers = input.readInt().toModifiers()
                val supertypes = (0 until input.readInt()).map {
                    val superTypeShortName = input.readUTF()
                    val superTypeParamsCount = input.readInt()
                    SupertypeInfo(superTypeShortName, superTypeParamsCount)
                }
                // Each nested class is read in full, members included, before the outer class's
                // method count is reached, mirroring the depth-first writer.
                val nestedClasses = (0 until input.readInt()).map { deserializeClassInfo(input) }
                val methods = (0 until input.readInt()).map { deserializeMethodInfo(input) }
                val fields = (0 until input.readInt()).map { deserializeFieldInfo(input) }

                @Suppress("DuplicatedCode")
                val info = ClassInfo(
                    namespace,
                    position,
                    shortName,
                    typeParamsCount,
                    modifiers,
                    supertypes,
                    nestedClasses,
                    methods,
                    fields
                )
                // Restores the links the writer left out; nested classes point to this class, and
                // members get their lateinit owner.
                info.nestedClasses.forEach { it.outerClass = info }
                info.methods.forEach { it.containingClass= info }
                info.fields.forEach { it.containingClass = info }
                return info
            }

            private fun deserializeMethodInfo(input: DataInput): MethodInfo {
                val position = input.readTextPosition()
                val shortName = input.readUTF()
                val typeParameters = input.readInt()
                val modifiers = input.readInt().toModifiers()
                val argsLo = input.readInt()
                val argsHi = input.readInt()
                return MethodInfo(position, shortName, typeParameters, modifiers, argsLo, argsHi)
            }

            private fun deserializeFieldInfo(input: DataInput): FieldInfo {
                val textPosition = input.readTextPosition()
                val shortName = input.readUTF()
                val modifiers = input.readInt().toModifiers()
                return FieldInfo(textPosition, shortName, modifiers)
            }

            // Writes the class header, its supertypes, then recursively each nested class before
            // its own methods and fields.
            private fun serializeClassInfo(output: DataOutput, clazz: ClassInfo) {
                output.writeTextPosition(clazz.coords)
                output.writeUTF(clazz.shortName)
                output.writeUTF(clazz.namespace)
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
                clazz.methods.forEach { serializeMethodInfo(output, it) }
                output.writeInt(clazz.fields.size)
                clazz.fields.forEach { serializeFieldInfo(output, it) }
            }

            private fun serializeMethodInfo(output: DataOutput, method: MethodInfo) {
                output.writeTextPosition(method.coords)
                output.writeUTF(method.shortName)
                output.writeInt(method.typeParameters)
                output.writeInt(method.modifiers.toInt())
                output.writeInt(method.argsLo)
                output.writeInt(method.argsHi)
            }

            private fun serializeFieldInfo(output: DataOutput, field: FieldInfo) {
                output.writeTextPosition(field.coords)
                output.writeUTF(field.shortName)
                output.writeInt(field.modifiers.toInt())
            }

            // ORs one bit per flag, for example {Public, Static} gives 1 or 64, which is 65.
            private fun EnumSet<ModifierFlags>.toInt(): Int =
                fold(0) { acc, modifier -> acc or (1 shl modifier.bit) }

            // Tests every known flag against the mask, so 65 decodes back to {Public, Static}; set
            // bits that match no flag are dropped.
            private fun Int.toModifiers(): EnumSet<ModifierFlags> {
                val modifiers = EnumSet.noneOf(ModifierFlags::class.java)
                ModifierFlags.entries.forEach { modifier ->
                    if (this and (1 shl modifier.bit) != 0) {
                        modifiers.add(modifier)
                    }
                }
                return modifiers
            }
        }

        /**
         * The getters read the indices lazily. `classIndex` and the others are initialized after
         * this object, so an eager read here would see null.
         */
        val stubDescriptor: FileStubDescriptor = object : FileStubDescriptor("CSharp", 6) {
            override val serializer get() = Serializer
            override val indices get() = listOf(classIndex, methodIndex, fieldIndex)
        }
        /**
         * Each index descriptor refers back to `stubDescriptor`, which is already set because it
         * is declared above.
         */
        val classIndex = FileStubIndexDescriptor(stubDescriptor, "class", true)
        val methodIndex = FileStubIndexDescriptor(stubDescriptor, "method", true)
        val fieldIndex = FileStubIndexDescriptor(stubDescriptor, "field", true)

        // Non-override declarations sort before overrides; ties are ordered by offset in the file.
        private fun compare(a: DeclarationStub, b: DeclarationStub): Int {
            // For example, an override at offset 10 sorts after a non-override at offset 50,
            // returning 1 for the override.
            val aOverride = a.modifiers.contains(ModifierFlags.Override)
            val bOverride = b.modifiers.contains(ModifierFlags.Override)
            if (aOverride != bOverride) {
                return if (aOverride) 1 else -1
            }

            // Two declarations at the same offset with the same override status compare as 0.
            return a.coords.offset.compareTo(b.coords.offset)
        }
    }

    /**
     * Preorder walk: each class comes before its nested classes, and siblings keep their declared
     * order.
     */
    fun allClasses(): List<ClassInfo> {
        val result = arrayListOf<ClassInfo>()
        classes.forEach { collectClasses(result, it) }
        return result
    }

    /**
     * Class keys include every class, private ones too. Method keys skip constructors and private
     * methods, and field keys skip private fields. Because keys are collected into sets, overloads
     * and repeated names collapse to one entry.
     */
    override fun keys(): Map<FileStubIndexDescriptor, Set<IndexKey>> {
        val allClasses: List<ClassInfo> = allClasses()
        val methods: List<MethodInfo> = allClasses.flatMap { it.methods }
            .filter { !it.modifiers.contains(ModifierFlags.Ctor) && !it.modifiers.contains(ModifierFlags.Private) }
        val fields = allClasses.flatMap { it.fields }
            .filter { !it.modifiers.contains(ModifierFlags.Private) }

        return mapOf(
            classIndex to allClasses.map { it.indexKey() }.toSet(),
            methodIndex to methods.map { it.indexKey() }.toSet(),
            fieldIndex to fields.map { it.indexKey() }.toSet(),
        )
    }

    /**
     * Recursion depth equals the nesting depth of classes.
     */
    private fun collectClasses(result: ArrayList<ClassInfo>, clazz: ClassInfo) {
        result.add(clazz)
        clazz.nestedClasses.forEach { collectClasses(result, it) }
    }
}
