package tv.garverio.core.flows

import tv.garverio.core.model.TvId

/** Where the app thinks it may be in the connection side of the journey. */
sealed interface Reach {

    /**
     * Waiting for the TV to allow the connection.
     *
     * @param tvName the TV's name.
     * @param fingerprint the fingerprint that goes with this request.
     */
    data class AwaitingAllow(
        val tvId: TvId,
        val tvName: String,
        val fingerprint: String,
    ) : Reach

    /**
     * Like NeedsDebugging and WrongNetwork, carries the TV's id and name but no fingerprint; only
     * AwaitingAllow holds one.
     */
    data class Connecting(
        val tvId: TvId,
        val tvName: String,
    ) : Reach

    data class NeedsDebugging(
        val tvId: TvId,
        val tvName: String,
    ) : Reach

    /** Nothing is under way. */
    data object Idle : Reach

    /**
     * Only Idle names no TV; every other state keeps both tvId and tvName.
     */
    data class WrongNetwork(
        val tvId: TvId,
        val tvName: String,
    ) : Reach
}
