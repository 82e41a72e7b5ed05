/*
 * Checks an index and its key list against their signatures, the last sequence and the current
 * time.
 */
package tv.garverio.core.trust

interface IndexVerifier {
    fun verify(
        indexBytes: ByteArray,
        sigBytes: ByteArray,
        keysBytes: ByteArray,
        keysSig: ByteArray,
        lastSequence: Long?,
        nowMs: Long,
    ): IndexVerdict
}
