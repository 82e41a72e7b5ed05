package tv.garverio.core.trust

/**
 * How a signature check ended.
 */
sealed interface VerifyOutcome {
    /** The signature is good; carries the signed trusted comment. */
    data class Ok(val trustedComment: String) : VerifyOutcome

    /** The signature is not good — the [reason] is for humans, not for branching on. */
    data class Fail(val reason: String) : VerifyOutcome
}
