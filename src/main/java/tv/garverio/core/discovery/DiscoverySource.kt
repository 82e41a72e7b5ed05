/*
 * Tags for the channels a TV was reported through; FoundTv keeps them as a set.
 */
package tv.garverio.core.discovery

enum class DiscoverySource {
    ANDROID_TV_REMOTE,
    GOOGLE_CAST,
    ADB_MDNS,
    ADB_TLS_CONNECT,
    ADB_TLS_PAIRING,
    MANUAL,
}
