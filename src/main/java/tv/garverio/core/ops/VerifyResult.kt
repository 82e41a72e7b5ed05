/*
 * Verification outcome: success, or a mismatch holding the expected and actual strings.
 */
package tv.garverio.core.ops

sealed interface VerifyResult {
    data object Ok : VerifyResult

    data class Mismatch(
        val expected: String,
        val actual: String,
    ) : VerifyResult
}
