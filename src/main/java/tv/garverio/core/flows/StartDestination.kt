package tv.garverio.core.flows

import tv.garverio.core.model.PlanId
import tv.garverio.core.model.TvId

/** Where the app sends the guest on start. */
sealed interface StartDestination {
    data object Welcome : StartDestination

    /**
     * Holds the same TV and plan ids that SetupStart.Resume takes.
     */
    data class ResumeRun(val tvId: TvId, val planId: PlanId) : StartDestination

    data class ContinueSetup(val tvId: TvId) : StartDestination

    data class Manage(val tvId: TvId) : StartDestination
}
