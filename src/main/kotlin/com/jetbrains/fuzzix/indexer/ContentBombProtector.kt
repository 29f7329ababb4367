package com.jetbrains.fuzzix.indexer

import com.jetbrains.fuzzix.IndexTreeKey
import it.unimi.dsi.fastutil.ints.IntBinaryOperator
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap
import org.slf4j.LoggerFactory

// Heuristic limit on how many times the same tree content may be processed
private const val PROCESSED_THRESHOLD = 1024

/* Prevents indexing of "content bombs":
 *
 * When the same tree (== same blobId) is observed a lot of times,
 * e.g. a repository duplicating each folder in itself,
 * or copying the whole worktree into its subfolder,
 * matching subtrees are no longer processed once the threshold is exceeded.
 */
internal class ContentBombProtector {
  private val processedTrees = Object2IntOpenHashMap<ContentHash>()

  fun canProcess(treeId: IndexTreeKey): Boolean {
    // Keyed by content only, so identical trees at different paths share one count.
    val contentHash = ContentHash(treeId.blobId)
    // Adds 1 to the stored count, or stores 1 for a new hash, so the first sighting returns 1.
    val counter = processedTrees.mergeInt(contentHash, 1, fSum)
    // Calls 1 to 1024 pass. The 1025th and every later call for that content fail, because the
    // count is never reset.
    if (counter > PROCESSED_THRESHOLD) {
      log.warn("Too many roots with hash $contentHash. Last path: ${treeId.fullPath}")
      return false
    }
    return true
  }

  companion object {
    val log = LoggerFactory.getLogger(ContentBombProtector::class.java)
    val fSum = IntBinaryOperator { t: Int, u: Int -> t + u }
  }

}
