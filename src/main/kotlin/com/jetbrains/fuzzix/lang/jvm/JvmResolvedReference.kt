package com.jetbrains.fuzzix.lang.jvm

/**
 * Everything a reference resolved to, in the order found
 */
class JvmResolvedReference(val targets: List<JvmResolveTarget<*>>)
