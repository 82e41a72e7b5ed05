package tv.garverio.android.platform

import java.net.Inet4Address
import java.net.NetworkInterface

/** This device's own IPv4 addresses, so discovery never lists the phone itself. */
object OwnAddresses {
    /** Every IPv4 address of every interface that is up; empty when the interfaces can't be read. */
    fun current(): Set<String> = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
            .toSet()
    }.getOrDefault(emptySet())

    fun isOwn(ip: String, own: Set<String>): Boolean = ip in own
}
