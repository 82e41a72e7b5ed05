package tv.garverio.adb.wire

/**
 * The 20-byte token of an AUTH challenge.
 *
 * A value class over the raw bytes, so an unrelated byte array can't be mistaken for a token.
 */
@JvmInline
value class AuthToken(val bytes: ByteArray) {
    /**
     * Every AuthToken holds exactly 20 bytes; any other size throws IllegalArgumentException.
     */
    init {
        require(bytes.size == 20)
    }
}
