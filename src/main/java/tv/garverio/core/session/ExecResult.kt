/*
 * Immutable value of one exec's exit status, captured output, truncation flag and elapsed time.
 */
package tv.garverio.core.session

data class ExecResult(
    val exit: Int,
    val stdout: String,
    val stderr: String,
    val truncated: Boolean,
    val millis: Long,
)
