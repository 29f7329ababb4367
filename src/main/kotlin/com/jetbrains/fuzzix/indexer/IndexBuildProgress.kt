/*
 * Counts and times index-building work for trees and files with atomic counters, so concurrent
 * coroutines can report into one instance. Callers wrap each load in loadTree or loadFile, which
 * run the body, add its wall-clock duration and bump the processed count. The reuse methods only
 * bump the reused count. Subclasses may override any of these hooks.
 */
package com.jetbrains.fuzzix.indexer

import com.jetbrains.fuzzix.IndexFileKey
import com.jetbrains.fuzzix.IndexTreeKey
import java.util.concurrent.atomic.AtomicLong

open class IndexBuildProgress {
  // Exploring trees
  private val processedTrees = AtomicLong()
  private val reusedTrees = AtomicLong()
  private val treeLoadTime = AtomicLong()

  // Indexing file contents
  private val processedFiles = AtomicLong()
  private val reusedFiles = AtomicLong()
  private val fileLoadTime = AtomicLong()

  private suspend fun <T> process(time: AtomicLong,
                                  counter: AtomicLong,
                                  body: suspend () -> T): T {
    val start = System.currentTimeMillis()
    // The finally block records the time and count even when the body throws or is cancelled, so
    // failed loads still count as processed.
    try {
      return body()
    } finally {
      val end = System.currentTimeMillis()
      time.addAndGet(end - start)
      counter.incrementAndGet()
    }
  }

  open suspend fun <T> loadTree(tree: IndexTreeKey, body: suspend () -> T): T {
    return process(treeLoadTime, processedTrees, body)
  }

  open fun reuseTree(tree: IndexTreeKey) {
    reusedTrees.addAndGet(1)
  }

  open suspend fun <T> loadFile(key: IndexFileKey, body: suspend () -> T): T {
    return process(fileLoadTime, processedFiles, body)
  }

  open fun reuseFile(key: IndexFileKey) {
    reusedFiles.addAndGet(1)
  }

  override fun toString(): String {
    return buildString {
      append("trees: ")
      append(processedTrees.get())
      append(" (")
      append(reusedTrees.get())
      append(" reused)")
      append(", files: ")
      append(processedFiles.get())
      append(" (")
      append(reusedFiles.get())
      append(" reused)")
    }
  }
}
