package tv.garverio.adb.wire

import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey

/**
 * The raw-RSA signature adb expects for an AUTH token:
 *
 * ```
 * NONEwithRSA(
 *     SHA1_DIGEST_INFO +  // the 15-byte DER DigestInfo for SHA-1
 *     token               // the 20-byte AUTH token
 * )
 * ```
 *
 * The token itself stands in for the SHA-1 digest, so nothing is hashed here: the provider only
 * pads and signs the 35-byte `DigestInfo`+token block.
 */
object AdbSignature {

    /** The 15-byte DER `DigestInfo` prefix for SHA-1. */
    val SHA1_DIGEST_INFO = byteArrayOf(
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
    )

    /** The `DigestInfo` prefix plus the 20-byte token -- the total signed input. */
    const val SIGNED_INPUT_BYTES: Int = 35

    /**
     * The 35-byte input for [token]: the SHA-1 `DigestInfo` prefix followed by the token bytes.
     * Exposed separately from [sign] so it can be inspected on its own.
     */
    fun input(token: AuthToken): ByteArray {
        // AuthToken already holds 20 bytes, so the result is always 15 + 20 = SIGNED_INPUT_BYTES
        // (35).
        require(token.bytes.size == 20) { "adb tokens are 20 bytes" }
        return SHA1_DIGEST_INFO + token.bytes
    }

    /**
     * Sign [token] with [privateKey], returning the AUTH signature. Uses the default `NONEwithRSA`
     * provider unless [provider] names one.
     */
    fun sign(privateKey: PrivateKey, token: AuthToken, provider: String? = null): ByteArray {
        val signature = if (provider == null) {
            Signature.getInstance("NONEwithRSA")
        } else {
            Signature.getInstance("NONEwithRSA", provider)
        }
        signature.initSign(privateKey)
        signature.update(input(token))
        return signature.sign()
    }

    /** Does [signature] verify over [token] under [publicKey]? */
    fun verify(publicKey: RSAPublicKey, token: ByteArray, signature: ByteArray): Boolean {
        // The token arrives as raw bytes here, so a wrong size returns false instead of throwing.
        if (token.size != 20) return false
        // A raw RSA signature is as long as the modulus, so only 256-byte signatures from 2048-bit
        // keys can pass.
        if (signature.size != 256) return false
        return try {
            val verifier = Signature.getInstance("NONEwithRSA")
            verifier.initVerify(publicKey)
            verifier.update(SHA1_DIGEST_INFO + token)
            verifier.verify(signature)
        } catch (e: Exception) {
            // Provider errors, such as an unusable key, read as a failed check, never as an
            // exception.
            false
        }
    }
}
