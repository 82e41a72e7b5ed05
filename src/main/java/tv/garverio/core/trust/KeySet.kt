package tv.garverio.core.trust

/** Trust material. The root key never signs an index. */
data class KeySet(
    val root: MinisignKey,
    val active: List<MinisignKey>,
    /** Ids of the revoked keys. */
    val revoked: List<ByteArray>,
)
