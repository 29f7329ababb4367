package com.jetbrains.fuzzix.cache

import com.jetbrains.fuzzix.storage.StorageMap

/**
 * Values are grouped by map id; size lets an implementation bound its memory.
 */
internal interface IndexCache {
  /**
   * Get cached value by key and mapId
   * @return null if value is not cached
   */
  fun <T> get(map: String, key: StorageMap.Key): T?

  fun <T> getOrPut(map: String, key: StorageMap.Key, size: Int, calculator: () -> T): T

  companion object {
    /**
     * Caches nothing: get always misses and getOrPut runs calculator every call.
     */
    val None: IndexCache = object : IndexCache {
      override fun <T> get(map: String, key: StorageMap.Key): T? = null

      override fun <T> getOrPut(map: String, key: StorageMap.Key, size: Int, calculator: () -> T): T {
        return calculator()
      }
    }
  }
}
