package tv.garverio.core.flows

import tv.garverio.core.model.PlanId
import tv.garverio.core.planner.PlanKind

/**
 * A row of the run ledger ([RunLedger]).
 */
data class RunEntry(
    val planId: PlanId,
    val kind: PlanKind,
    val createdAtMs: Long,
    /** How many disablements this plan records. */
    val disables: Int,
    val takeover: Boolean,
)
