/*
 * Groups an adbKeyId with firstConnectedAt, pairedAt and a certificate hash; only pairedAt and
 * tlsCertSha256 may be null.
 */
package tv.garverio.core.model

data class TrustRecord(
    val adbKeyId: String,
    val tlsCertSha256: Sha256?,
    val firstConnectedAt: Long,
    val pairedAt: Long?,
)
