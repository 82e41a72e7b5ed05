/*
 * Immutable record of a device's identity, build, hardware and ADB properties; as a data class it
 * gets value equality and copy.
 */
package tv.garverio.core.model

data class DeviceFacts(
    val brand: String,
    val manufacturer: String,
    val model: String,
    val device: String,
    val serialLast4: String,
    val sdk: Int,
    val release: String,
    val fingerprint: String,
    val abis: List<String>,
    val ramMb: Int,

    val hasGms: Boolean,

    val adbSecure: Boolean,

    val adbFeatures: Set<String>,

    val installRefusal: Boolean,
    val locale: String,
)
