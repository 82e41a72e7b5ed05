package tv.garverio.core.trust

import tv.garverio.core.trust.IndexFailure.BAD_KEYS_FILE
import tv.garverio.core.trust.IndexFailure.BAD_SIGNATURE
import tv.garverio.core.trust.IndexFailure.EXPIRED
import tv.garverio.core.trust.IndexFailure.MALFORMED
import tv.garverio.core.trust.IndexFailure.REVOKED_KEY
import tv.garverio.core.trust.IndexFailure.ROLLBACK
import tv.garverio.core.trust.IndexFailure.UNKNOWN_KEY

/**
 * Verifies the index and its keys file against **Ed25519** and decides whether the catalog may be
 * trusted.
 *
 * A single instance holds the index root ([root]) and the replay **floor** for the keys file
 * ([keysFloor]). It is stateless per call, so one instance backs every refresh — only the index's
 * own last-seen *sequence* is passed in.
 *
 * Order:
 *  1. The keys file is **root-pinned** and sequence-pinned *before* anything it signs is trusted.
 *  2. The index is then checked against *that keys file's* active set, after its revoked set.
 *  3. Rollback is judged by the signed sequence, then expiry against the clock passed in.
 */
class MinisignIndexVerifier(
    private val root: MinisignKey,
    private val keysFloor: Long = 0L,
    private val minisign: Minisign = Ed25519Minisign,
) : IndexVerifier {

    /**
     * Result of checking the keys file alone. Bad wraps an IndexVerdict.Bad so verify can return
     * it unchanged.
     */
    sealed interface KeysVerdict {
        data class Ok(val keys: KeysFile) : KeysVerdict
        data class Bad(val bad: IndexVerdict.Bad) : KeysVerdict
    }

    override fun verify(
        indexBytes: ByteArray,
        sigBytes: ByteArray,
        keysBytes: ByteArray,
        keysSig: ByteArray,
        lastSequence: Long?,
        nowMs: Long,
    ): IndexVerdict {
        // 1. The keys are pinned to the root. Nothing downstream is believed before this holds.
        val keys = verifyKeys(keysBytes, keysSig).let { kv ->
            when (kv) {
                is KeysVerdict.Ok -> kv.keys
                is KeysVerdict.Bad -> return kv.bad
            }
        }

        // 2. The index is signed by one of THOSE keys, and has not been revoked.
        val sig = try {
            // Parsed first only to read the key id, so a revoked or unknown signer is reported
            // before any signature math runs.
            Ed25519Minisign.parseSignature(sigBytes)
        } catch (e: IllegalArgumentException) {
            return IndexVerdict.Bad(BAD_SIGNATURE, "index signature unreadable: ${e.message}")
        }
        val keyId = Ed25519Minisign.keyIdHex(sig.keyId)

        // Checked before the active set, so a key listed in both is reported as REVOKED_KEY.
        if (keys.keys.revoked.any { it.contentEquals(sig.keyId) }) {
            return IndexVerdict.Bad(REVOKED_KEY, "index signed by revoked key $keyId")
        }
        // Only a key from the root-pinned keys file can sign the index; the root itself is not in
        // this list.
        val signer = keys.keys.active.firstOrNull { it.id.contentEquals(sig.keyId) }
            ?: return IndexVerdict.Bad(UNKNOWN_KEY, "index signed by unknown key $keyId")

        // Verified against the one matched key, so an Ok cannot come from any other key.
        when (val v = minisign.verify(indexBytes, sigBytes, listOf(signer))) {
            is VerifyOutcome.Fail -> return IndexVerdict.Bad(BAD_SIGNATURE, "index: ${v.reason}")
            is VerifyOutcome.Ok -> Unit
        }

        // Parsed only after the signature holds, so unsigned bytes never reach the parser.
        val doc = try {
            IndexDocument.parse(indexBytes)
        } catch (e: IndexFormatException) {
            return IndexVerdict.Bad(MALFORMED, e.message ?: "index malformed")
        }

        // 3. Replay protection. A lower sequence is a revert.
        if (lastSequence != null && doc.sequence < lastSequence) {
            // An equal sequence passes, so re-fetching the same index is not a rollback. A null
            // lastSequence skips this check.
            return IndexVerdict.Bad(ROLLBACK, "index sequence ${doc.sequence} is lower than $lastSequence")
        }

        // 4. Expiry, judged against a clock passed in — this verifier reads no clock.
        // VERIFY_IGNORING_EXPIRY skips this check.
        if (nowMs != VERIFY_IGNORING_EXPIRY && nowMs >= doc.expiresAtMs) {
            // Inclusive: nowMs equal to expiresAtMs already counts as expired.
            return IndexVerdict.Bad(EXPIRED, "index expired at ${doc.expiresAtMs}")
        }

        return IndexVerdict.Ok(
            VerifiedIndex(doc.sequence, doc.expiresAtMs, doc.modules, doc.revocations),
        )
    }

    /** Verifies the keys file against the root key alone, and against the sequence floor. */
    fun verifyKeys(keysBytes: ByteArray, keysSig: ByteArray): KeysVerdict {
        // Rejected before any signature work. 65_536 bytes is 64 KiB.
        if (keysBytes.size > MAX_KEYS_BYTES) {
            return KeysVerdict.Bad(IndexVerdict.Bad(BAD_KEYS_FILE, "keys file too large"))
        }

        // Only the root may sign the keys file; no key from the file vouches for the file.
        when (val v = minisign.verify(keysBytes, keysSig, listOf(root))) {
            is VerifyOutcome.Fail ->
                return KeysVerdict.Bad(IndexVerdict.Bad(BAD_KEYS_FILE, "keys file not signed by the root key: ${v.reason}"))
            is VerifyOutcome.Ok -> Unit
        }

        val keys = try {
            // Parsed only after the root signature holds.
            KeysFile.parse(keysBytes, root)
        } catch (e: IndexFormatException) {
            return KeysVerdict.Bad(IndexVerdict.Bad(BAD_KEYS_FILE, e.message ?: "keys file malformed"))
        }

        // The floor is inclusive: a sequence equal to keysFloor passes. The default floor of 0
        // rejects only negative sequences.
        if (keys.sequence < keysFloor) {
            return KeysVerdict.Bad(
                IndexVerdict.Bad(BAD_KEYS_FILE, "keys file sequence ${keys.sequence} is older than $keysFloor"),
            )
        }
        return KeysVerdict.Ok(keys)
    }

    /**
     * VERIFY_IGNORING_EXPIRY is Long.MIN_VALUE, a value no real epoch-millisecond clock returns.
     */
    companion object {
        // Upper bound on the size of a keys file, checked before it is verified.
        private const val MAX_KEYS_BYTES = 65_536

        /** Passed as [IndexVerifier.verify]'s `nowMs` to judge everything EXCEPT expiry. */
        const val VERIFY_IGNORING_EXPIRY = Long.MIN_VALUE
    }
}
