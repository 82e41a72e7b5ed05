package tv.garverio.android.platform

import java.security.MessageDigest
import tv.garverio.core.model.Sha256

/**
 * Computes the signer leaf digest: SHA-256, lowercase hex, of the complete X.509 certificate bytes
 * (DER).
 *
 * A `null` result is the "cannot attest; fail closed" outcome, not an error to swallow: an empty or
 * multi-signer input yields no digest, so nothing is reported for that package.
 */
object SignerDigests {

  /**
   * Label naming the source of a digest taken through `fromSigningInfo`.
   */
  const val METHOD_SIGNING_CERTIFICATES = "GET_SIGNING_CERTIFICATES"
  /**
   * Label for a digest taken through `fromLegacy` when `signingInfo` was null.
   */
  const val METHOD_SIGNATURES_FALLBACK = "GET_SIGNATURES (signingInfo was null)"

  /**
   * From the structured `SigningInfo` inputs. Yields a digest only for the single current signer shape
   * (`!hasMultipleSigners && currentSigners.size == 1`). A rotated history (>1), an empty list or a
   * multi-signer app fails closed to `null`. Takes plain byte-level inputs (named to mirror the platform
   * API).
   */
  fun fromSigningInfo(hasMultipleSigners: Boolean, currentSigners: List<ByteArray>): Sha256? =
    if (!hasMultipleSigners && currentSigners.size == 1) digest(currentSigners.single())
    else null

  /**
   * From the legacy `signatures` array. Zero signatures is "cannot attest"; more than one fails closed
   * to no digest as well, never taking the first of several. Only exactly one signature yields a digest.
   */
  fun fromLegacy(signatures: List<ByteArray>): Sha256? =
    if (signatures.size != 1) null else digest(signatures.single())

  /** SHA-256 of the complete X.509 certificate DER, as lowercase hex. */
  fun digest(certDer: ByteArray): Sha256 =
    Sha256(hex(MessageDigest.getInstance("SHA-256").digest(certDer)))

  /**
   * Java's `%x` treats a negative Byte as unsigned, so each byte gives exactly two chars (-1 →
   * "ff", 10 → "0a"), and a SHA-256 digest gives 64.
   */
  fun hex(bytes: ByteArray): String = bytes.joinToString(separator = "") { "%02x".format(it) }
}
