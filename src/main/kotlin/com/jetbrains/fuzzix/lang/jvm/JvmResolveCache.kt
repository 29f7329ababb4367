package com.jetbrains.fuzzix.lang.jvm

import fleet.com.jetbrains.lang.syntax.SyntaxNode

/**
 * Resolve results per syntax node, kept for the life of one resolver.
 */
class JvmResolveCache {
    private val cache = HashMap<SyntaxNode, JvmResolvedReference>()

    /**
     * Replays the cached targets of [node] to [consumer]; on a miss, runs [body] with a consumer that
     * records each target and passes it on, and caches what it recorded.
     */
    suspend fun withCache(
        node: SyntaxNode,
        consumer: suspend (JvmResolveTarget<*>) -> Unit,
        body: suspend (suspend (JvmResolveTarget<*>) -> Unit) -> Unit
    ) {
        cache[node]?.let { cached ->
            cached.targets.forEach { consumer(it) }
            return
        }
        val targets = mutableListOf<JvmResolveTarget<*>>()
        body { target ->
            targets.add(target)
            consumer(target)
        }
        cache[node] = JvmResolvedReference(targets)
    }

    suspend fun compute(node: SyntaxNode, body: suspend () -> JvmResolvedReference): JvmResolvedReference? =
        cache[node] ?: body().also { cache[node] = it }
}
