/*
 * Expects ContentBombProtector to let the same 20-byte content through 1024 times, whatever path
 * carries it, and still to pass new content under a path it has already seen.
 */
package com.jetbrains.fuzzix.indexer

import com.jetbrains.fuzzix.IndexTreeKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ContentBombProtectorTest {
    @Test
    fun `the same tree content passes 1024 times, wherever it lies`() {
        val protector = ContentBombProtector()
        val bomb = ByteArray(20) { 1 }
        val passed = (1..1025).count { protector.canProcess(IndexTreeKey(bomb, "copy/$it")) }
        assertEquals(1024, passed)
        assertTrue(protector.canProcess(IndexTreeKey(ByteArray(20) { 2 }, "copy/1")))
    }
}
