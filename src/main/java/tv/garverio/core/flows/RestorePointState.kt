/*
 * Immutable state holder where a null timestamp means no value, and phase starts as Idle.
 */
package tv.garverio.core.flows

data class RestorePointState(
    val tvName: String = "",
    val baselineAtMs: Long? = null,
    val latestAtMs: Long? = null,
    val googleTv: Boolean = false,
    val phase: RestorePhase = RestorePhase.Idle,
    val exporting: Boolean = false,
)
