/*
 * Sealed choice of plain TCP or TLS endpoints, each with a host and a port.
 */
package tv.garverio.core.model

sealed interface Endpoint {
    val host: String
    val port: Int

    data class PlainTcp(
        override val host: String,
        override val port: Int = 5555,
    ) : Endpoint

    /**
     * Unlike PlainTcp, Tls has no default port.
     */
    data class Tls(
        override val host: String,
        override val port: Int,
        val serviceName: String?,
    ) : Endpoint
}
