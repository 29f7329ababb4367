/*
 * Builds a CSharpFileStub from one C# source and checks the modifiers, argument counts and links
 * it records for classes, fields and methods, then its compressed storage round trip. The source
 * covers members without modifiers, interface members, record and record struct parameters, and
 * properties with different accessors. It also has const and readonly fields, default and params
 * parameters, an extension method and two constructors. cls finds a class by short name, nested
 * ones included. flags builds the EnumSet that a member's modifiers must equal exactly.
 */
package com.jetbrains.fuzzix.lang.csharp

import com.jetbrains.fuzzix.lang.csharp.CSharpFileStub.ModifierFlags
import com.jetbrains.fuzzix.lang.csharp.CSharpFileStub.ModifierFlags.*
import com.jetbrains.fuzzix.storage.deserializeStub
import com.jetbrains.fuzzix.storage.serializeStub
import com.jetbrains.fuzzix.util.GZip
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.EnumSet

class CSharpStubTest {
    private val stub = CSharpStubBuilder.buildStub(
        """
        namespace N.M
        {
            class Plain { int f; void Run() { } class Inner { } }
            public interface IShape { void Draw(); int Sides { get; } }
            public record Rec(int A, string B);
            public readonly record struct Frozen(int C);
            public record struct Open(int D);
            public class Members
            {
                public int Both { get; set; }
                public int Get { get; }
                public int Set { set { } }
                public int Expr => 1;
                public readonly int Ro;
                protected const int K = 1;
                public void Defaults(int a, int b = 0, params int[] rest) { }
                public static void Ext(this string s, int k) { }
                static Members() { }
                Members(int a) { }
            }
        }
        """.trimIndent()
    ) as CSharpFileStub

    private fun cls(name: String) = stub.allClasses().single { it.shortName == name }

    private fun flags(vararg flags: ModifierFlags): EnumSet<ModifierFlags> = EnumSet.copyOf(flags.toList())

    @Test
    fun `members get the default visibility of their container`() {
        assertEquals("N.M", cls("Plain").namespace)
        // Without modifiers, Plain gets Internal, while its members and its nested class get
        // Private; interface members get Public.
        assertEquals(flags(Internal), cls("Plain").modifiers)
        // A plain field is marked for both reading and writing.
        assertEquals(flags(Private, Read, Write), cls("Plain").fields.single().modifiers)
        assertEquals(flags(Private, Void), cls("Plain").methods.single().modifiers)
        assertEquals(flags(Private), cls("Inner").modifiers)
        assertSame(cls("Plain"), cls("Inner").outerClass)
        assertEquals(flags(Public, Interface), cls("IShape").modifiers)
        assertEquals(flags(Public, Void), cls("IShape").methods.single().modifiers)
        assertEquals(flags(Public, Read), cls("IShape").fields.single().modifiers)
    }

    @Test
    fun `record parameters become fields and a primary constructor`() {
        assertEquals(listOf("A" to flags(Public, Read), "B" to flags(Public, Read)), cls("Rec").fields.map { it.shortName to it.modifiers })
        // The primary constructor takes exactly the two record parameters.
        assertEquals(listOf(2 to 2), cls("Rec").methods.filter { Ctor in it.modifiers }.map { it.argsLo to it.argsHi })
        // A readonly record struct gives read-only fields; a plain record struct gives writable
        // ones.
        assertEquals(flags(Public, Read), cls("Frozen").fields.single().modifiers)
        assertEquals(flags(Public, Read, Write), cls("Open").fields.single().modifiers)
    }

    @Test
    fun `properties read and write by their accessors, methods count their arguments`() {
        val fields = cls("Members").fields.associate { it.shortName to it.modifiers }
        assertEquals(flags(Public, Read, Write), fields["Both"])
        assertEquals(flags(Public, Read), fields["Get"])
        assertEquals(flags(Public, Write), fields["Set"])
        assertEquals(flags(Public, Read), fields["Expr"])
        assertEquals(flags(Public, Read), fields["Ro"])
        // const adds Static along with Read.
        assertEquals(flags(Protected, Read, Static), fields["K"])

        val methods = cls("Members").methods
        // The instance constructor has an empty short name, and the static constructor is not
        // among the methods.
        assertEquals(listOf("Defaults", "Ext", ""), methods.map { it.shortName })
        // b's default and the params array leave one required argument, and params raises the
        // upper bound to 255. Ext's two parameters give the range 1 to 2.
        assertEquals(listOf(1 to 255, 1 to 2, 1 to 1), methods.map { it.argsLo to it.argsHi })
        assertTrue(Extension in methods[1].modifiers && Static in methods[1].modifiers)
        assertEquals(flags(Private, Ctor), methods[2].modifiers)
    }

    @Test
    fun `a stub survives the compressed storage round trip`() {
        val bytes = serializeStub(CSharpFileStub.stubDescriptor, stub)
        // serializeStub produces GZip-compressed bytes.
        assertTrue(GZip.isCompressed(bytes))
        val copy = deserializeStub(CSharpFileStub.stubDescriptor, bytes) as CSharpFileStub
        assertEquals(stub, copy)
        assertEquals(stub.keys(), copy.keys())
        val members = copy.allClasses().single { it.shortName == "Members" }
        // In the copy, a method's containingClass is the same object as the class that lists it.
        assertSame(members, members.methods.first().containingClass)
        assertEquals(stub.allClasses().map { it.coords }, copy.allClasses().map { it.coords })
    }
}
