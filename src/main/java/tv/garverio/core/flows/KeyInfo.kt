package tv.garverio.core.flows

import java.security.NoSuchAlgorithmException

/** Device-key details: its fingerprint and the [backing] label. */
interface KeyInfo {
    /**
     * Read-only properties; reset() is the only member here that changes the key.
     */
    val fingerprint: String

    val backing: String

    /** Deliberate key destruction. */
    @Throws(NoSuchAlgorithmException::class)
    suspend fun reset()
}
