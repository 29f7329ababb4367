package com.jetbrains.fuzzix.cache

import com.jetbrains.fuzzix.storage.StorageMap
import java.lang.ref.SoftReference
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.min

/**
 * Very simplified CLOCK cache.
 */
internal class ClockCache(
  private val maxCacheSize: Long,
  private val allowEvictedCache: Boolean = true
) : IndexCache {
  private val lock = ReentrantLock()
  private val cacheSize = AtomicInteger(0)

  private data class CacheKey(val mapId: String, val key: StorageMap.Key)

  private class CacheEntry(val size: Int, val value: CompletableFuture<*>) {
    fun heat() {
      // Negative heat is reset to 0 before incrementing; the cap of 8 bounds how many sweeps a
      // popular entry survives.
      hot = min(hot.coerceAtLeast(0) + 1, MAX_HEAT)
    }

    fun cool(): Boolean {
      hot--
      return hot <= 0
    }

    @Volatile
    private var hot = 1

    companion object {
      private const val MAX_HEAT = 8
    }
  }

  private val cache: HashMap<CacheKey, CacheEntry> = HashMap()

  private class EvictedCacheEntry(val size: Int, val valueRef: SoftReference<Any>) {
    fun get() = valueRef.get()
  }

  private val evictedCache: HashMap<CacheKey, EvictedCacheEntry> = HashMap()

  private class ClockEntry(val key: CacheKey?) {
    var next: ClockEntry = this
    var prev: ClockEntry = this
  }

  /**
   * Sentinel with a null key; the ring starts as a self-loop and new nodes go just behind the
   * hand.
   */
  private var clock: ClockEntry = ClockEntry(null)

  @Suppress("UNCHECKED_CAST")
  override fun <T> get(map: String, key: StorageMap.Key): T? {
    val cacheKey = CacheKey(map, key)
    // A pending value is waited for after the lock is released.
    val future = lock.withLock {
      getImpl(cacheKey) ?: run {
        // A surviving evicted value is promoted back into the main cache.
        val evictedEntry = evictedCache.remove(cacheKey) ?: return null
        val evictedValue = evictedEntry.get() ?: return null
        evict(maxCacheSize - evictedEntry.size)
        putImpl(cacheKey, CacheEntry(evictedEntry.size, completedFuture(evictedValue)))

        return evictedValue as T
      }
    }
    return future.get() as T
  }

  /**
   * Returns the cached value for the given key and identifier, calculating it
   * via the specified `calculator` function if it is not already present in the cache.
   *
   * @param map the identifier of the cache map to be used for storing the value.
   * @param key the key representing the cached value.
   * @param size the size of the cache entry; used to determine whether the entry fits within the cache capacity.
   * @param calculator a function used to calculate the value if it is not already cached.
   * @return the cached value associated with the given key and identifier, or the newly calculated value if not cached.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T> getOrPut(map: String, key: StorageMap.Key, size: Int, calculator: () -> T): T {
    // An entry as large as the whole cache is never stored and is recomputed on every call.
    if (size >= maxCacheSize) return calculator()
    val cacheKey = CacheKey(map, key)
    var isFutureCreated = false
    val future: CompletableFuture<Any?> = lock.withLock {
      getImpl(cacheKey)?.let { return@withLock it }

      // Frees room first: with maxCacheSize 100 and size 30, entries are swept until the total is
      // at most 70.
      evict(maxCacheSize - size)
      val entry = evictedCache.remove(cacheKey)
      (entry?.get()?.let { completedFuture<Any?>(it) }
        ?: run { isFutureCreated = true; CompletableFuture<Any?>() }
      ).also {
        putImpl(cacheKey, CacheEntry(size, it))
      }
    }
    // Only the caller that installed the pending future runs calculator, outside the lock;
    // concurrent callers for the same key wait in future.get() instead of computing again.
    // A failed future leaves the cache, so the next call computes the value again.
    if (isFutureCreated) {
      try {
        val result = calculator()
        future.complete(result)
        return result
      } catch (ex: Throwable) {
        lock.withLock {
          cache[cacheKey]?.takeIf { it.value === future }?.let {
            cache.remove(cacheKey)
            cacheSize.addAndGet(-it.size)
          }
        }
        future.completeExceptionally(ex)
      }
    }
    return future.get() as T
  }

  @Suppress("UNCHECKED_CAST")
  private fun getImpl(key: CacheKey): CompletableFuture<Any?>? {
    val existingValue = cache[key]
    if (existingValue != null) {
      existingValue.heat()
      return existingValue.value as CompletableFuture<Any?>
    }
    return null
  }

  private fun putImpl(key: CacheKey, entry: CacheEntry) {
    cache[key] = entry
    cacheSize.addAndGet(entry.size)
    ClockEntry(key).also { clockEntry ->
      clockEntry.prev = clock.prev
      clockEntry.next = clock
      clock.prev.next = clockEntry
      clock.prev = clockEntry
    }
  }

  private fun evict(capacity: Long) {
    assert(capacity > 0)
    // Cleared soft references are pruned only when a sweep is needed.
    if (cacheSize.get() > capacity) {
      evictedCache.keys.toList().forEach { key ->
        val evicted = evictedCache[key]
        if (evicted == null || evicted.get() == null) {
          evictedCache.remove(key)
        }
      }
    }
    while (cacheSize.get() > capacity) {
      val evictKey = clock.key
      if (evictKey == null) {
        clock = clock.next
        continue
      }
      val entry = cache[evictKey]
      // A node whose key is no longer cached is just unlinked.
      if (entry != null) {
        if (!entry.cool()) {
          clock = clock.next
          continue
        }
        cache.remove(evictKey)
        cacheSize.addAndGet(-entry.size)
        // Only completed values are kept, softly referenced, so the collector may drop them.
        if (allowEvictedCache && entry.value.isDone) {
          evictedCache[evictKey] = EvictedCacheEntry(entry.size, SoftReference(entry.value.get()))
        }
      }
      val nextClock = clock.next
      assert(nextClock !== clock)
      clock.prev.next = clock.next
      clock.next.prev = clock.prev
      clock = nextClock
    }
  }
}
