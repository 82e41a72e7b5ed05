/*
 * Immutable name, host and port triple that data class equality compares by value.
 */
package tv.garverio.core.discovery

data class ServiceRef(val name: String, val host: String, val port: Int)
