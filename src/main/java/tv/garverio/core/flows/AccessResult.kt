package tv.garverio.core.flows

import tv.garverio.core.model.AdbError
import tv.garverio.core.session.TvSession

/** Outcome of the access flow. */
sealed interface AccessResult {
    /** Access succeeded; [session] is the connection to use. */
    data class Ok(val session: TvSession) : AccessResult
    /** Access failed with [error]. */
    data class Failed(val error: AdbError) : AccessResult
    /** The flow was cancelled. */
    data object Cancelled : AccessResult
    /** The outcome could not be determined. */
    data object Unknown : AccessResult
}
