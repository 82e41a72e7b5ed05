package tv.garverio.core.flows

import tv.garverio.core.model.PlanId
import tv.garverio.core.model.TvId

/** How setup is started. */
sealed interface SetupStart {
    /** Setup from scratch. */
    data object Fresh : SetupStart

    /** Continue setup for a known TV. */
    data class Continue(val tvId: TvId) : SetupStart

    /** Resume a plan's run on a known TV. */
    data class Resume(val tvId: TvId, val planId: PlanId) : SetupStart
}
