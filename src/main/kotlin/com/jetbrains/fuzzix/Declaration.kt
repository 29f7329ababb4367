package com.jetbrains.fuzzix

interface Declaration {
  val visibilityScope: VisibilityScope

  // short name of the entity it declares
  val shortName: String

  // file containing the declaration
  val fileId: IndexedFileId

  // Location of the first character of declaration name
  val coords: TextPosition

  /**
   * Only two scopes exist: FILE or PUBLIC, with no level in between.
   */
  enum class VisibilityScope {
    FILE,
    PUBLIC
  }
}
