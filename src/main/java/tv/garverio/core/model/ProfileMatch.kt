/*
 * Holds device-matching criteria: model and device lists, brand, SDK bounds, fingerprint prefix.
 */
package tv.garverio.core.model

data class ProfileMatch(
    val models: List<String>,
    val devices: List<String>,
    val brand: String?,
    val sdkMin: Int?,
    val sdkMax: Int?,
    val fingerprintPrefix: String?,
)
