/*
 * Holds one plan built for a single TV: its kind, the hash of the snapshot it starts from, its
 * steps, guarded sections, summary and its own hash.
 */
package tv.garverio.core.planner

import tv.garverio.core.model.PlanId
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.TvId

public data class Plan(
    public val id: PlanId,
    public val tvId: TvId,
    public val kind: PlanKind,
    public val baseSnapshot: Sha256,
    public val steps: List<Step>,
    public val sections: List<GuardedSection>,
    public val summary: PlanSummary,
    public val hash: Sha256,
    public val createdAtMs: Long,
    public val appVersion: String,
)
