package tv.garverio.core.flows

import tv.garverio.core.engine.PauseReason
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.PlanKind

/** A paused run on one TV, waiting for the user's answer. */
data class OpenWrite(
    val tvId: TvId,
    val tvName: String,
    val planId: PlanId,
    val kind: PlanKind,
    val reason: PauseReason,
    val busy: Boolean = false,
    val notTaken: Boolean = false,
    val timedOut: Boolean = false,
    val moved: Boolean = false,
    val wizardTv: Boolean = false,
) {
    /** Clears the flags an earlier answer left set. */
    fun resetLatches(): OpenWrite = copy(notTaken = false, timedOut = false, moved = false)
}
