/*
 * Closed set of events: Found and Updated carry a whole FoundTv, while Lost names the TV by host
 * alone.
 */
package tv.garverio.core.discovery

sealed interface DiscoveryEvent {
    data class NetworkState(val onWifi: Boolean, val subnet: String?) : DiscoveryEvent
    data class Found(val tv: FoundTv) : DiscoveryEvent
    data class Updated(val tv: FoundTv) : DiscoveryEvent
    data class Lost(val host: String) : DiscoveryEvent
}
