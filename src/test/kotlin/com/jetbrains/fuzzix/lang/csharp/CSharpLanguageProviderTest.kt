/*
 * Indexes three C# files with CRLF line ends through ExampleFixture and checks the C# provider end
 * to end. The tests cover what indexing stores and reuses, fuzzy declaration search, reference
 * markup and go to definition. Expected positions are one-based line:col in the original text.
 * Point has an overload pair and a field, Secret sits in a namespace that Program does not import,
 * and Program uses them both bare and qualified.
 */
package com.jetbrains.fuzzix.lang.csharp

import com.jetbrains.fuzzix.IndexKey
import com.jetbrains.fuzzix.example.ExampleFixture
import com.jetbrains.fuzzix.example.ExampleFixture.Companion.caret
import com.jetbrains.fuzzix.example.ExampleFixture.Companion.declarations
import com.jetbrains.fuzzix.example.ExampleFixture.Companion.goto
import com.jetbrains.fuzzix.example.ExampleFixture.Companion.references
import com.jetbrains.fuzzix.storage.InMemoryStorageMap
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CSharpLanguageProviderTest {
    // Every file has CRLF line ends, so positions must come out in the original text.
    private val files = mapOf(
        "Geo/Point.cs" to """
            namespace Geo
            {
                public class Point
                {
                    public int X;
                    public Point(int x, int y) { X = x; }
                    public static Point Make(int x) => new Point(x, 0);
                    public static Point Make(int x, int y) => new Point(x, y);
                }
                class PointFormatter { }
            }
        """,
        "Hidden/Secret.cs" to """
            namespace Hidden
            {
                public class Secret { }
            }
        """,
        "App/Program.cs" to """
            using Geo;

            namespace App
            {
                class Program
                {
                    static void Main()
                    {
                        Point p = Point.Make(1, 2);
                        var q = Point.Make(3);
                        int x = p.X;
                        Secret s = null;
                        Hidden.Secret t = null;
                    }
                }
            }
        """,
    ).mapValues { it.value.trimIndent().replace("\n", "\r\n") }

    @TempDir
    lateinit var dir: Path

    /**
     * JUnit injects dir after the instance is built. The fixture writes the files when it is
     * created, so it is made lazily, on first use inside a test.
     */
    private val fixture by lazy { ExampleFixture(files, dir) }

    @Test
    fun `indexing stores the tree once and reuses what did not change`() = runBlocking {
        val map = InMemoryStorageMap()
        val example = fixture.indexed(map)
        // Four trees match the root and the Geo, Hidden and App folders. All three files are
        // indexed, and nothing is reused on a first run.
        assertEquals("trees: 4 (0 reused), files: 3 (0 reused)", example.progress.toString())
        // A second run over unchanged files returns false.
        assertFalse(example.indexFolder())

        val index = example.index
        assertEquals(listOf("Geo/Point.cs"), index.lookup<CSharpFileStub>(CSharpFileStub.classIndex, IndexKey("Point")).toList().map { it.fileId.fullPath })
        assertTrue(index.containsKey(CSharpFileStub.methodIndex, IndexKey("Make")))
        assertFalse(index.containsKey(CSharpFileStub.classIndex, IndexKey("Make")))
        // Only class names are keys of classIndex; Make is found in methodIndex alone.
        assertEquals(setOf("Point", "PointFormatter", "Secret", "Program"), index.allKeys(CSharpFileStub.classIndex).map { it.toString() }.toSet())

        fixture.write(mapOf("App/Program.cs" to files.getValue("App/Program.cs") + "\r\n// changed"))
        val changed = fixture.indexed(map)
        // With only Program.cs changed, the same map lets two trees be reused. Two trees are
        // rebuilt, which fits the root and App, and one file is indexed again.
        assertEquals("trees: 2 (2 reused), files: 1 (0 reused)", changed.progress.toString())
        assertEquals(listOf("App/Program.cs"), changed.index.lookup<CSharpFileStub>(CSharpFileStub.classIndex, IndexKey("Program")).toList().map { it.fileId.fullPath })
    }

    @Test
    fun `find declarations matches class names by camel humps`() = runBlocking {
        val example = fixture.indexed()
        // "PF" hits only PointFormatter. Column 11 follows four spaces of indent and "class ".
        assertEquals(listOf("PointFormatter Geo/Point.cs 10:11"), example.declarations("PF"))
        assertEquals(listOf("Point Geo/Point.cs 3:18", "PointFormatter Geo/Point.cs 10:11"), example.declarations("Poi"))
    }

    @Test
    fun `markup marks the names the index knows`() = runBlocking {
        val example = fixture.indexed()
        // Only references appear, one R per name the index knows, in text order. The using of Geo,
        // the locals p, q and x, and the qualifier Hidden add no entry.
        assertEquals(
            listOf("R Point", "R Point", "R Make", "R Point", "R Make", "R X", "R Secret", "R Secret"),
            example.references("App/Program.cs"),
        )
        val (fileId, caret) = example.caret("App/Program.cs", "Make(3)")
        // Index 4 is the second Make. Its offset must equal the caret found by indexOf in the CRLF
        // text, so no normalized offset can leak out.
        val make = CSharpLanguageProvider.getReferences(example.index, fileId, example.text(fileId))[4]
        assertEquals(caret to 4, make.offset to make.length)
    }

    @Test
    fun `go to definition resolves classes, overloads by argument count, fields and visible classes only`() = runBlocking {
        val example = fixture.indexed()
        assertEquals(listOf("Geo/Point.cs 3:18"), example.goto("App/Program.cs", "Point p"))
        assertEquals(listOf("Geo/Point.cs 8:29"), example.goto("App/Program.cs", "Make(1, 2)"))
        assertEquals(listOf("Geo/Point.cs 7:29"), example.goto("App/Program.cs", "Make(3)"))
        assertEquals(listOf("Geo/Point.cs 5:20"), example.goto("App/Program.cs", "X;"))
        // Program imports only Geo, so the bare Secret resolves to nothing, while Hidden.Secret
        // finds the class.
        assertEquals(emptyList<String>(), example.goto("App/Program.cs", "Secret s"))
        assertEquals(listOf("Hidden/Secret.cs 3:18"), example.goto("App/Program.cs", "Secret t"))
    }
}
