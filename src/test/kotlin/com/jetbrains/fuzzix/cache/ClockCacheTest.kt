/*
 * Checks what ClockCache shows through getOrPut and get: which entries a sweep evicts, how evicted
 * values come back, how failed and pending computations behave, and that an oversized entry is
 * never kept. Every value goes through load, which records each computation in computed. Each test
 * then tells a cache hit from a recomputation by the final contents of that list.
 */
package com.jetbrains.fuzzix.cache

import com.jetbrains.fuzzix.storage.StorageMap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Test
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import kotlin.concurrent.thread

class ClockCacheTest {
    private fun key(name: String) = StorageMap.Key(name.toByteArray())

    /**
     * load's compute block appends to this list in call order. JUnit builds a fresh instance for
     * each test method, so each test starts with an empty list.
     */
    private val computed = ArrayList<String>()

    /**
     * The default size of 40 lets two entries fit in a cache of 100 (80), while a third (120)
     * forces an eviction.
     */
    private fun ClockCache.load(name: String, size: Int = 40): String =
        getOrPut("map", key(name), size) { computed += name; name.uppercase() }

    @Test
    fun `a sweep evicts cold entries first and keeps entries that were read`() {
        // Evicted values are not kept here, so a key that was swept out must be computed again, as
        // the final "b" in computed shows.
        val cache = ClockCache(100, allowEvictedCache = false)
        cache.load("a")
        cache.load("b")
        // Reading a marks it. When c pushes the total to 120, the sweep removes the unread b.
        cache.get<String>("map", key("a"))
        cache.load("c")

        assertEquals("A", cache.get<String>("map", key("a")))
        assertNull(cache.get<String>("map", key("b")))
        assertEquals("C", cache.get<String>("map", key("c")))
        assertNull(cache.get<String>("other", key("c")))
        cache.load("b")
        assertEquals(listOf("a", "b", "c", "b"), computed)
    }

    @Test
    fun `an evicted value is promoted back without computing it again`() {
        val cache = ClockCache(100)
        cache.load("a")
        cache.load("b")
        cache.load("c")

        // Whichever key the third load pushed out, both of these reads return without a new entry
        // in computed.
        assertEquals("A", cache.get<String>("map", key("a")))
        assertEquals("B", cache.load("b"))
        assertEquals(listOf("a", "b", "c"), computed)
    }

    @Test
    fun `a failed computation is not cached and a pending one blocks no other key`() {
        val cache = ClockCache(100)
        // The failure arrives wrapped in ExecutionException, and the next load of the same key
        // computes afresh.
        assertThrows(ExecutionException::class.java) { cache.getOrPut<String>("map", key("a"), 40) { error("failed") } }
        assertEquals("A", cache.load("a"))

        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        val slow = thread { cache.getOrPut("map", key("slow"), 10) { started.countDown(); release.await(); "S" } }
        started.await()
        // This reader blocks on the pending slow computation. The loop waits until the reader is
        // WAITING, and then a load of another key must finish within five seconds.
        val waiter = thread { cache.get<String>("map", key("slow")) }
        assertTimeoutPreemptively(Duration.ofSeconds(5)) {
            while (waiter.state != Thread.State.WAITING) Thread.sleep(10)
            assertEquals("B", cache.load("b"))
        }
        release.countDown()
        slow.join()
        waiter.join()
    }

    @Test
    fun `an entry as large as the cache is computed on every call`() {
        val cache = ClockCache(100)
        cache.load("big", 100)
        cache.load("big", 100)
        // 100 is the whole capacity, so the value is returned but not stored, and each load
        // computes it again.
        assertNull(cache.get<String>("map", key("big")))
        assertEquals(listOf("big", "big"), computed)
    }
}
