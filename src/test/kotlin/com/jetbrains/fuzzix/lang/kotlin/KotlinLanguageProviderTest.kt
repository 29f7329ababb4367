package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.example.ExampleFixture
import com.jetbrains.fuzzix.example.ExampleFixture.Companion.at
import com.jetbrains.fuzzix.example.ExampleFixture.Companion.caret
import com.jetbrains.fuzzix.example.ExampleFixture.Companion.declarations
import com.jetbrains.fuzzix.example.ExampleFixture.Companion.goto
import com.jetbrains.fuzzix.example.ExampleFixture.Companion.references
import com.jetbrains.fuzzix.lang.jvm.JvmFileStub
import com.jetbrains.fuzzix.storage.deserializeStub
import com.jetbrains.fuzzix.storage.serializeStub
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class KotlinLanguageProviderTest {
    @TempDir
    lateinit var dir: Path

    /**
     * JUnit injects dir after construction, so the fixture writes its files lazily, on first use.
     */
    private val fixture by lazy { ExampleFixture(
        mapOf(
            "p1/Shapes.kt" to """
                package p1

                open class Shape(val name: String) {
                    private val secret = 1
                    protected val guarded = 2
                    internal val inside = 3

                    constructor(sides: Int, size: Int) : this("poly")

                    fun area(): Int = secret
                    fun area(scale: Int): Int = scale

                    class Nested

                    companion object {
                        val DEFAULT = Shape("default")
                        fun create(n: String): Shape = Shape(n)
                    }
                }

                fun topLevel(x: Int): Int {
                    val doubled = x * 2
                    return doubled + x
                }

                val topProp = 42
            """,
            "p1/Registry.kt" to """
                package p1

                object Registry {
                    fun all() = 1
                }

                private class Hidden
            """,
            "p2/Use.kt" to """
                package p2

                import p1.Shape
                import p1.topLevel

                class Square : Shape("square") {
                    fun side() = guarded + area(2)
                }

                fun main() {
                    val s = Shape.create("a")
                    val poly = Shape(4, 5)
                    println(topLevel(s.area()) + s.inside + Registry.all() + topProp)
                    listOf(1, 2).forEach { item -> println(item) }
                    val one = 1
                    val next = { one }
                    println(one + next())
                }
            """,
            "p2/Other.kt" to """
                package p2

                import p1.*

                fun other(s: Shape) = Registry.all() + topProp + s.secret + s.guarded + Shape.Nested().hashCode()

                val hidden: Hidden? = null
            """,
        ).mapValues { it.value.trimIndent() },
        dir,
    ) }

    @Test
    fun `find declarations finds classes and members by fuzzy name`() = runBlocking {
        val example = fixture.indexed()
        // "tL" matches topLevel by its humps t and L; column 5 is right after "fun ".
        assertEquals(listOf("topLevel p1/Shapes.kt 21:5"), example.declarations("tL"))
        assertEquals(listOf("Registry p1/Registry.kt 3:8"), example.declarations("Reg"))
    }

    @Test
    fun `markup has references and declarations, locals included`() = runBlocking {
        val example = fixture.indexed()
        // The import lines add no entries, so the markup starts at the Square declaration.
        // Declarations are marked D and references R.
        assertEquals(listOf("D Square", "R Shape", "D side", "R guarded", "R area"), example.references("p2/Use.kt").take(5))
        // Locals such as s, poly, the lambda parameter item, one and next are declared and
        // referenced too, while println, listOf and forEach add nothing.
        assertEquals(
            listOf("D main", "D s", "R Shape", "R create", "D poly", "R Shape", "R topLevel", "R s", "R area", "R s", "R inside",
                "R Registry", "R all", "R topProp", "D item", "R item", "D one", "D next", "R one", "R one", "R next"),
            example.references("p2/Use.kt").drop(5),
        )
    }

    @Test
    fun `go to definition resolves classes, constructors, overloads, companion members, properties and locals`() = runBlocking {
        val example = fixture.indexed()
        val use = "p2/Use.kt"
        assertEquals(listOf("p1/Shapes.kt 3:12"), example.goto(use, "Shape.create"))
        assertEquals(listOf("p1/Shapes.kt 8:5"), example.goto(use, "Shape(4, 5)"))
        assertEquals(listOf("p1/Shapes.kt 11:9"), example.goto(use, "area(2)"))
        assertEquals(listOf("p1/Shapes.kt 10:9"), example.goto(use, "area())"))
        assertEquals(listOf("p1/Shapes.kt 17:13"), example.goto(use, "create("))
        assertEquals(listOf("p1/Shapes.kt 6:18"), example.goto(use, "inside"))
        assertEquals(listOf("p2/Use.kt 14:28"), example.goto(use, "item)"))
        // The caret on s goes to the local val s in main.
        assertEquals(listOf("p2/Use.kt 11:9"), example.goto(use, "s.area"))
        assertEquals(listOf("p2/Use.kt 16:9"), example.goto(use, "next()"))
    }

    @Test
    fun `access follows visibility and imports`() = runBlocking {
        val example = fixture.indexed()
        // Square subclasses Shape, so the protected guarded is reachable from Use.kt.
        assertEquals(listOf("p1/Shapes.kt 5:19"), example.goto("p2/Use.kt", "guarded"))
        // Use.kt imports only Shape and topLevel, so Registry and topProp stay unresolved there,
        // unlike in Other.kt with its star import.
        assertEquals(emptyList<String>(), example.goto("p2/Use.kt", "Registry"))
        assertEquals(emptyList<String>(), example.goto("p2/Use.kt", "topProp"))
        assertEquals(listOf("p1/Shapes.kt 21:5"), example.goto("p2/Use.kt", "topLevel(s"))
        assertEquals(listOf("p1/Registry.kt 3:8"), example.goto("p2/Other.kt", "Registry"))
        assertEquals(listOf("p1/Shapes.kt 26:5"), example.goto("p2/Other.kt", "topProp"))
        assertEquals(listOf("p1/Shapes.kt 13:11"), example.goto("p2/Other.kt", "Nested"))
        // From the top-level function other, the private secret and the protected guarded are out
        // of reach, and so is the private class Hidden of another file.
        assertEquals(emptyList<String>(), example.goto("p2/Other.kt", "secret"))
        assertEquals(emptyList<String>(), example.goto("p2/Other.kt", "guarded"))
        assertEquals(emptyList<String>(), example.goto("p2/Other.kt", "Hidden"))
        // The snippet with its newline picks the use of secret at the end of area's line; inside
        // Shape the private property resolves.
        assertEquals(listOf("p1/Shapes.kt 4:17"), example.goto("p1/Shapes.kt", "secret\n"))
    }

    @Test
    fun `find usages of a public function across files and of a local in its file`() = runBlocking {
        val example = fixture.indexed()
        suspend fun usages(path: String, snippet: String): List<String> {
            val (fileId, caret) = example.caret(path, snippet)
            // The caret is on the declaration's name. The result lists its name and position
            // first, then each usage as "path line:col".
            val declaration = KotlinLanguageProvider.getDeclaration(fileId, example.text(fileId), caret)!!
            val inFiles = KotlinLanguageProvider.findUsages(example.index, example.fs, declaration).toList()
            return listOf("${declaration.shortName} ${declaration.coords.at()}") +
                inFiles.flatMap { inFile -> inFile.locations.map { "${inFile.fileId.fullPath} ${it.at()}" } }
        }
        // topLevel's only listed usage is the call in Use.kt at 13:13; the import line is not
        // among them.
        assertEquals(listOf("topLevel 21:5", "p2/Use.kt 13:13"), usages("p1/Shapes.kt", "topLevel"))
        assertEquals(listOf("doubled 22:9", "p1/Shapes.kt 23:12"), usages("p1/Shapes.kt", "doubled ="))
    }

    @Test
    fun `a stub survives the compressed storage round trip`() = runBlocking {
        val example = fixture.indexed()
        val fileId = example.fileId("p1/Shapes.kt")
        val stub = KotlinLanguageProvider.buildStub(fileId, example.text(fileId))[JvmFileStub.stubDescriptor] as JvmFileStub
        val copy = deserializeStub(JvmFileStub.stubDescriptor, serializeStub(JvmFileStub.stubDescriptor, stub)) as JvmFileStub
        assertEquals(stub, copy)
        assertEquals(stub.keys(), copy.keys())
        // Besides Shape, Nested and Companion, the copy lists a fourth class, ShapesKt, named
        // after the file.
        assertEquals(listOf("Shape", "Nested", "Companion", "ShapesKt"), copy.allClasses().map { it.shortName })
    }
}
