package tv.garverio.core.store

import tv.garverio.core.model.PlanId
import tv.garverio.core.model.RunToken

/**
 * The injectable seam behind the run's two ids.
 */
interface IdGen {
    /** The run token. */
    fun runToken(): RunToken
    /** The plan id. */
    fun planId(): PlanId
}
