/*
 * Records one numbered step of a plan: op, nullable prior, atMs time.
 */
package tv.garverio.core.model

data class ChangeRecord(
    val planId: PlanId,
    val step: Int,
    val op: Op,
    val prior: Prior?,
    val atMs: Long,
)
