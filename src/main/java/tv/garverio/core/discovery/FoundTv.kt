/*
 * Immutable record of one TV that combines its set of sources, optional service references and a
 * last-seen timestamp.
 */
package tv.garverio.core.discovery

data class FoundTv(
    val host: String,
    val friendlyName: String?,
    val model: String?,
    val sources: Set<DiscoverySource>,
    val port5555Open: Boolean?,
    val pairingService: ServiceRef?,
    val connectService: ServiceRef?,
    val lastSeenMs: Long,
)
