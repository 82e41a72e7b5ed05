/*
 * Contract exposing discovery results as a Flow of events and the latest network state as a
 * StateFlow.
 */
package tv.garverio.core.discovery

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface Discovery {
    fun discover(): Flow<DiscoveryEvent>

    suspend fun probe5555(host: String, timeoutMs: Long = 1500): Boolean

    fun network(): StateFlow<DiscoveryEvent.NetworkState>
}
