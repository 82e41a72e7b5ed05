/*
 * Settles one open write by building a TvWriter from the graph's manage dependencies and applying
 * the given action.
 */
package tv.garverio.app

import tv.garverio.core.flows.OpenWrite
import tv.garverio.core.flows.OpenWriteAction
import tv.garverio.core.flows.TvWriter

/**
 * Delegate that resolves an open write via [TvWriter].
 */
internal class ResolveOpenWrite(
    private val graph: AppGraph,
    private val write: OpenWrite,
    private val action: OpenWriteAction,
) {
    suspend fun run() {
        // A new writer is built on every run; the write contributes only its tvId.
        val writer = TvWriter(graph.manageDeps)
        writer.resolveOpen(write.tvId, action)
    }
}
