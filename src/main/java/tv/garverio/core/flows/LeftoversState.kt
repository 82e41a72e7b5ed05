package tv.garverio.core.flows

import tv.garverio.core.planner.Plan

/**
 * The leftovers screen's state machine: [Checking] → [Nothing] or [Found]; [Working] while a removal runs, then [Done];
 * [Failed] when it could not read or remove.
 */
sealed interface LeftoversState {

    /** Finding what was left behind. */
    data object Checking : LeftoversState

    /** It looked and found nothing. */
    data object Nothing : LeftoversState

    /** What was found, by name, with the [plan] that confirming will run. */
    data class Found(val names: List<String>, val plan: Plan) : LeftoversState

    /** A confirmed removal is executing; [percent] is its progress. */
    data class Working(val percent: Int) : LeftoversState

    /** Done; [count] is how many came away. */
    data class Done(val count: Int) : LeftoversState

    /** It would not read or remove. */
    data object Failed : LeftoversState
}
