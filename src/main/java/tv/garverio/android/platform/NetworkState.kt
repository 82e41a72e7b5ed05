/*
 * Turns the default network's capabilities and link properties into a DiscoveryEvent.NetworkState
 * flow. The constructor seeds caps and link from the active network. A default-network callback
 * then overwrites them, and each change calls publish, which derives the on-Wi-Fi flag and the
 * subnet from both. ownAddresses reads the same cached link.
 */
package tv.garverio.android.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tv.garverio.core.discovery.DiscoveryEvent

/** Active-link state + own-address tracking over [ConnectivityManager]. */
class NetworkState(context: Context) {
    private val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Starts off-Wi-Fi with no subnet, and stays so if the setup below throws.
     */
    private val mutable = MutableStateFlow(DiscoveryEvent.NetworkState(onWifi = false, subnet = null))
    val state: StateFlow<DiscoveryEvent.NetworkState> = mutable.asStateFlow()

    private var caps: NetworkCapabilities? = null
    private var link: LinkProperties? = null

    init {
        runCatching {
            // Seeding first gives an accurate state before any callback fires.
            cm.activeNetwork?.let { net ->
                caps = cm.getNetworkCapabilities(net)
                link = cm.getLinkProperties(net)
                publish()
            }
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, c: NetworkCapabilities) {
                    caps = c
                    publish()
                }

                override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                    link = lp
                    publish()
                }

                // Clearing both makes publish report off-Wi-Fi with a null subnet.
                override fun onLost(network: Network) {
                    caps = null
                    link = null
                    publish()
                }
            })
        }
    }

    /** This device's own IPv4 addresses. */
    fun ownAddresses(): Set<String> =
        link?.linkAddresses.orEmpty()
            .map { it.address }
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
            .toSet()

    private fun publish() {
        val c = caps
        // Ethernet counts as Wi-Fi here.
        val wifi = c != null && (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        // A subnet is reported only when on Wi-Fi or Ethernet; otherwise it is null.
        mutable.value = DiscoveryEvent.NetworkState(onWifi = wifi, subnet = if (wifi) subnetOf(link) else null)
    }

    companion object {
        /** The network CIDR of the first IPv4 address in a [LinkProperties], or null. */
        fun subnetOf(lp: LinkProperties?): String? {
            // IPv6 addresses are skipped, and only the first IPv4 one is used.
            val la = lp?.linkAddresses?.firstOrNull { it.address is Inet4Address } ?: return null
            return subnet(la.address.address, la.prefixLength)
        }

        /** The network CIDR string for an IPv4 address + prefix. */
        fun subnet(addr: ByteArray, prefix: Int): String {
            var a = 0L
            // Packs the bytes big-endian; masking with 0xff undoes sign extension, so byte 192
            // (stored as -64) adds 192, not -64.
            for (b in addr) a = (a shl 8) or (b.toLong() and 0xff)
            // Keeps the top prefix bits within 32 bits: prefix 24 gives 0xffffff00, and prefix 0
            // gives no bits.
            val mask = if (prefix == 0) 0L else (0xffffffffL and (0xffffffffL shl (32 - prefix)))
            val network = a and mask
            return "${(network shr 24) and 0xff}.${(network shr 16) and 0xff}.${(network shr 8) and 0xff}.${network and 0xff}/$prefix"
        }
    }
}
