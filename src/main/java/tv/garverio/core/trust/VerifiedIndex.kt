package tv.garverio.core.trust

import tv.garverio.core.model.Module
import tv.garverio.core.model.Sha256

/**
 * A fully-verified index. Producing one means every check passed: [MinisignIndexVerifier] makes
 * holding one the proof.
 */
data class VerifiedIndex(
    /** The catalog's sequence number — rollback protection is judged against it. */
    val sequence: Long,
    val expiresAtMs: Long,
    val modules: List<Module>,
    /** Artifact and signer SHA-256s a caller must treat as revoked. */
    val revocations: List<Sha256>,
)
