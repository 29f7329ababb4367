package com.jetbrains.fuzzix.lang.jvm

/**
 * The language a JVM stub was built from. Stored by ordinal, so entries are only ever appended.
 */
enum class JvmLanguage {
    Java,
    Kotlin,
}
