/*
 * Discovers TVs on the local network over DNS-SD through NsdManager and merges every service it
 * finds into one FoundTv per IPv4 host. Each type in SERVICES gets its own listener, and that
 * listener only queues found and lost events. A single coroutine takes events from the queue in
 * order, resolves each one with a timeout, picks a remote IPv4 address and emits Found, Updated or
 * Lost. The first time a host is seen without a port 5555 result, the probe runs and a second
 * Updated carries its result. Network state is forwarded into the same flow, and closing the flow
 * stops every registered listener.
 */
package tv.garverio.android.platform

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.coroutines.resume
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import tv.garverio.core.discovery.Discovery
import tv.garverio.core.discovery.DiscoveryEvent
import tv.garverio.core.discovery.DiscoverySource
import tv.garverio.core.discovery.FoundTv
import tv.garverio.core.discovery.ServiceRef

/** Discovery sobre android.net.nsd.NsdManager, con probe TCP al 5555. */
@Suppress("DEPRECATION") // por debajo de 34 se usa ServiceInfo.host; en 34+ hostAddresses
class NsdDiscovery(
    context: Context,
    /** Reloj para lastSeen. */
    private val now: () -> Long = System::currentTimeMillis,
) : Discovery {

    private val app = context.applicationContext
    private val nsd: NsdManager = app.getSystemService(NsdManager::class.java)!!
    private val net = NetworkState(app)

    override fun network(): StateFlow<DiscoveryEvent.NetworkState> = net.state

    /** Busca todos los tipos de SERVICES y agrupa los hallazgos por host IPv4. */
    override fun discover(): Flow<DiscoveryEvent> = callbackFlow {
        // Insertion order keeps hosts in the order they were first found; it is read and written
        // only by the queue consumer below.
        val tvs = LinkedHashMap<String, FoundTv>() // agrupado por host
        // A host counts as alive while at least one type/name key still maps to it.
        val nameToHost = HashMap<String, String>() // host de cada servicio (tipo/nombre)
        // Los hallazgos se encolan y se resuelven en serie, fuera del callback.
        val queue = Channel<Triple<NsdServiceInfo, DiscoverySource, Boolean>>(Channel.UNLIMITED)
        // Holds only listeners whose discoverServices call did not throw, so awaitClose stops
        // exactly those.
        val registered = ArrayList<NsdManager.DiscoveryListener>()

        // Sent first, so collectors see the current network state before any Found.
        trySend(net.state.value)

        fun publish(tv: FoundTv, isNew: Boolean) = trySend(
            if (isNew) DiscoveryEvent.Found(tv) else DiscoveryEvent.Updated(tv),
        )

        // Events are handled one at a time, so a slow resolve or probe holds back every later
        // event, including losses.
        launch {
            for ((info, src, lost) in queue) {
                val key = "${info.serviceType}/${info.serviceName}"
                if (lost) {
                    // A service that was never resolved, or had no usable IPv4 address, has no
                    // entry and is skipped.
                    val hostGone = nameToHost.remove(key) ?: continue
                    // Example: a host with cast and remote services loses cast and stays, because
                    // remote still maps to it; only losing remote as well emits Lost.
                    if (nameToHost.values.none { it == hostGone }) {
                        tvs.remove(hostGone) // host sin servicios vivos
                        trySend(DiscoveryEvent.Lost(hostGone))
                    }
                    continue
                }
                // A timeout and a failed resolve both return null and drop the sighting.
                val resolved = withTimeoutOrNull(RESOLVE_TIMEOUT_MS) { resolve(info) }
                    ?: continue // sin resolver a tiempo: se ignora
                // Combines both sets of own addresses, so the device running discovery is never
                // reported as a TV.
                val host = ipv4Of(resolved, OwnAddresses.current() + net.ownAddresses()) ?: continue
                nameToHost[key] = host
                // Reading attributes may throw; in that case it is treated as having no TXT
                // records.
                val attrs = runCatching { resolved.attributes }.getOrNull() ?: emptyMap()
                val old = tvs[host]
                val ref = ServiceRef(resolved.serviceName, host, resolved.port)
                // New TXT values win over earlier ones; the service name is used as a fallback
                // name only for the remote source.
                val tv = FoundTv(
                    host = host,
                    friendlyName = attr(attrs, "fn") ?: old?.friendlyName
                        ?: if (src == DiscoverySource.ANDROID_TV_REMOTE) resolved.serviceName else null,
                    model = attr(attrs, "md") ?: old?.model,
                    sources = old?.sources.orEmpty() + src,
                    port5555Open = old?.port5555Open, // el open va por probe5555, no por el discovery
                    pairingService = if (src == DiscoverySource.ADB_TLS_PAIRING) ref else old?.pairingService,
                    connectService = if (src == DiscoverySource.ADB_TLS_CONNECT) ref else old?.connectService,
                    lastSeenMs = now(),
                )
                tvs[host] = tv
                publish(tv, old == null)
                // After a probe, port5555Open is never null, so each host is probed once per
                // appearance; a Lost removes the entry and leads to a new probe.
                if (old?.port5555Open == null) { // 5555 aún sin probar: probe y Updated con el resultado
                    val open = probe5555(host)
                    // Reads the map again so the copy keeps the fields just published; if the
                    // entry is gone, nothing is sent.
                    tvs[host]?.let { done ->
                        val withProbe = done.copy(port5555Open = open)
                        publish(withProbe, false)  // recién conoce su 5555
                        tvs[host] = withProbe
                    }
                }
            }
        }

        for ((type, src) in SERVICES) {
            val listener = object : NsdManager.DiscoveryListener {
                override fun onServiceFound(info: NsdServiceInfo) {
                    queue.trySend(Triple(info, src, false))
                }

                override fun onServiceLost(info: NsdServiceInfo) {
                    queue.trySend(Triple(info, src, true))
                }

                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}

                // Los fallos de un tipo se ignoran; los demás tipos siguen.
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            }
            // If discoverServices throws for a type, that type is skipped and its listener is
            // never stored.
            runCatching { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }
                .onSuccess { registered.add(listener) }
        }

        val netJob = launch {
            net.state.collect { st -> trySend(st) }
        }

        awaitClose {
            netJob.cancel()
            // Closing the queue ends the consumer's for loop.
            queue.close()
            // stopServiceDiscovery puede lanzar; se ignora.
            registered.forEach { l -> runCatching { nsd.stopServiceDiscovery(l) } }
        }
    }

    /** Resuelve un servicio; null si falla o no se puede registrar el resolve. */
    private suspend fun resolve(info: NsdServiceInfo): NsdServiceInfo? =
        suspendCancellableCoroutine { cont ->
            val listener = object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    // isActive stops a second resume when the failure path, a callback or a
                    // cancellation has already finished the continuation.
                    if (cont.isActive) cont.resume(null)
                }

                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    if (cont.isActive) cont.resume(serviceInfo)
                }
            }
            // If the resolve cannot be registered, the call resumes with null right away, and the
            // caller skips the sighting.
            runCatching { nsd.resolveService(info, listener) }
                .onFailure { if (cont.isActive) cont.resume(null) }
            // Below API 34 nothing stops the pending resolve, and its later callback is ignored
            // through isActive.
            cont.invokeOnCancellation {
                // la cancelación llega, entre otros, por el withTimeoutOrNull del llamador
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    runCatching { nsd.stopServiceResolution(listener) } // stopServiceResolution existe desde 34
                }
            }
        }

    /** Primer IPv4 que no sea una dirección propia. */
    private fun ipv4Of(info: NsdServiceInfo, own: Set<String>): String? {
        // API 34+ may give several addresses; before that there is at most the single host.
        val addrs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            info.hostAddresses
        } else {
            listOfNotNull(info.host)
        }
        return addrs.filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
            .firstOrNull { !OwnAddresses.isOwn(it, own) }
    }

    /** Solo IPv4 literales; intenta conectar al 5555 dentro del timeout. */
    override suspend fun probe5555(host: String, timeoutMs: Long): Boolean {
        // Names that are not dotted quads return false without any network access.
        if (!IPV4.matches(host)) return false
        return withContext(Dispatchers.IO) {
            // Any exception, including a refused connection or a timeout, gives false; use closes
            // the socket either way.
            runCatching { Socket().use { it.connect(InetSocketAddress(host, 5555), timeoutMs.toInt()) } }
                .isSuccess
        }
    }

    /**
     * Missing or blank values become null, so the merge falls back to earlier values.
     */
    private fun attr(attrs: Map<String, ByteArray>, k: String): String? =
        attrs[k]?.decodeToString()?.ifBlank { null }

    companion object {
        /** Tiempo máximo de un resolve. */
        private const val RESOLVE_TIMEOUT_MS = 5_000L
        /**
         * Checks only the form of the address, four groups of one to three digits, not their
         * range.
         */
        private val IPV4 = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""")

        /** Tipos mDNS buscados y su fuente. */
        val SERVICES = listOf(
            "_androidtvremote2._tcp" to DiscoverySource.ANDROID_TV_REMOTE,
            "_googlecast._tcp" to DiscoverySource.GOOGLE_CAST,
            "_adb._tcp" to DiscoverySource.ADB_MDNS,
            "_adb-tls-pairing._tcp" to DiscoverySource.ADB_TLS_PAIRING,
            "_adb-tls-connect._tcp" to DiscoverySource.ADB_TLS_CONNECT,
        )
    }
}
