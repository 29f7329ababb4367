/*
 * Path helpers over IndexedFs: resolving a relative sibling path, and reading contents by
 * IndexedFileId.
 */
@file:JvmName("IndexedFsKt")

package com.jetbrains.fuzzix

/**
 * For example, "a/b/c.kt" with "../d/e.kt" gives "a/d/e.kt". Empty segments are skipped.
 */
fun IndexedFs.siblingPath(path: String, sibling: String): String {
  val components = path.split(IndexedFs.SEPARATOR).dropLast(1).toMutableList()

  for (component in sibling.split(IndexedFs.SEPARATOR)) {
    when (component) {
      "" -> {}
      ".." -> components.removeLast()
      else -> components.add(component)
    }
  }
  return components.joinToString(IndexedFs.SEPARATOR)
}

suspend fun IndexedFs.contents(fileId: IndexedFileId): String? = contents(fileId.root, fileId.file)
