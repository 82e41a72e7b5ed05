package tv.garverio.adb.wire

import java.security.NoSuchAlgorithmException

/**
 * What the AUTH challenge needs from a key: *sign the token*, and *hand back the public key line
 * for the first connect*.
 */
interface AdbSigner {
    /** Sign the AUTH token, returning the raw signature the TV verifies. */
    suspend fun sign(token: AuthToken): ByteArray

    /** The public key line to hand to the TV. */
    val publicKeyLine: String

    /** A fingerprint of the public key. */
    val fingerprint: String

    /** Which keystore path backs this key. */
    val backing: KeyBacking

    /** Wipe the key so the next pairing re-keys. */
    @Throws(NoSuchAlgorithmException::class)
    suspend fun reset()
}
