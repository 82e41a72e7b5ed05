/*
 * Models a restart as one of three states, each holding a millisecond value.
 */
package tv.garverio.core.flows

/** Where a restart stands. */
sealed interface RestartState {

    data class Restarting(val sinceMs: Long) : RestartState

    data class NotBack(val afterMs: Long) : RestartState

    data class Back(val afterMs: Long) : RestartState
}
