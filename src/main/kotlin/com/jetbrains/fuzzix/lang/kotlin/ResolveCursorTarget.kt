/*
 * Builds one navigation target from the resolved target's file id and coordinates and hands it to
 * the consumer.
 */
package com.jetbrains.fuzzix.lang.kotlin

import com.jetbrains.fuzzix.NavigationTarget
import com.jetbrains.fuzzix.lang.jvm.JvmResolveTarget

internal suspend fun resolveCursorTarget(
    target: JvmResolveTarget<*>,
    resultConsumer: suspend (NavigationTarget) -> Unit,
) {
    resultConsumer(NavigationTarget(target.fileId, target.target.coords))
}
