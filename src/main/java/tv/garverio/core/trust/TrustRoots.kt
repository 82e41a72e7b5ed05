package tv.garverio.core.trust

/**
 * The compiled-in roots of trust — the only keys this app believes without checking them. Everything
 * else (the index, the keys file) is decided against one of these.
 */
object TrustRoots {

    /**
     * The root's *public* key for the refreshed index. Safe to ship — it is a key to verify with, not
     * to sign with.
     */
    const val INDEX_ROOT_PUBLIC_KEY = "RWTBm+H9rjMuaX944TBay7uDMxQEC8Q+E8yF1p7hyGl7Fa+8bzBKE4io"

    /**
     * The `keys_sequence` baked into the APK — the floor a refreshed keys file must not fall below.
     */
    const val BUNDLED_KEYS_SEQUENCE = 1L

    /**
     * Re-parsed from INDEX_ROOT_PUBLIC_KEY on every access. Nothing is cached, so each verifier
     * from indexVerifier() gets its own parsed key.
     */
    val indexRoot: MinisignKey
        get() = Ed25519Minisign.parsePublicKey(INDEX_ROOT_PUBLIC_KEY)

    /** The production index verifier, floored at [BUNDLED_KEYS_SEQUENCE]. */
    fun indexVerifier(): MinisignIndexVerifier =
        MinisignIndexVerifier(indexRoot, keysFloor = BUNDLED_KEYS_SEQUENCE)
}
