/*
 * Outcome of index verification: a verified index, or a failure with detail.
 */
package tv.garverio.core.trust

sealed interface IndexVerdict {
    data class Ok(val index: VerifiedIndex) : IndexVerdict
    data class Bad(val failure: IndexFailure, val detail: String) : IndexVerdict
}
