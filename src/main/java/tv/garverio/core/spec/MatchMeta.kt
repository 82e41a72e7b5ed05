/*
 * Holds model, device, brand, SDK bound and fingerprint-prefix values as one serializable data
 * class.
 */
package tv.garverio.core.spec

import kotlinx.serialization.Serializable

/**
 * Every field has an empty or null default, so decoded input may omit any of them.
 */
@Serializable
data class MatchMeta(
    val models: List<String> = emptyList(),
    val devices: List<String> = emptyList(),
    val brand: String? = null,
    val sdkMin: Int? = null,
    val sdkMax: Int? = null,
    val fingerprintPrefix: String? = null,
)
