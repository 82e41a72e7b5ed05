package tv.garverio.core.flows

import tv.garverio.core.engine.RunState
import tv.garverio.core.planner.Plan

/** The plan the state carries, or null when idle. */
fun RunState.planOrNull(): Plan? = when (this) {
    is RunState.Running -> plan
    is RunState.AwaitingConfirm -> plan
    is RunState.Paused -> plan
    is RunState.RollingBack -> plan
    is RunState.InDoubt -> plan
    is RunState.Finished -> plan
    // Idle is the only state without a plan, and there is no else branch.
    RunState.Idle -> null
}
