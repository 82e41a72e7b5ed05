package tv.garverio.core.trust

/**
 * A Minisign public key, reduced to what verifying needs. [id] is the key id a signature names —
 * it is what lets a verifier pick the right key to verify against.
 */
data class MinisignKey(
    val id: ByteArray,
    val publicKey: ByteArray,
)
