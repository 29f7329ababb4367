/*
 * Declares a private hash length constant of 20, equal to the key id size.
 */
@file:JvmName("IndexedIdsKt")

package com.jetbrains.fuzzix

@OptIn(ExperimentalStdlibApi::class)
private const val hashLength = 20
