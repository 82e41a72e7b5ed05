/*
 * Maps a TV's run state to its notification, using the caller's FlowCopy for text, and judges from
 * a plan's shape whether it needs the foreground.
 */
package tv.garverio.core.flows

import tv.garverio.core.engine.RunState
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.Plan

/** Turns engine states into notification text. */
object OperationNotices {
    /**
     * Rolling back and in doubt reuse the progress text with 0 and no percent; awaiting
     * confirmation sets look; Idle, Paused and Finished give null.
     */
    fun of(tvId: TvId, tvName: String, state: RunState, copy: FlowCopy): OperationNotice? =
        when (state) {
            is RunState.Running -> OperationNotice(tvId, copy.text(CopyKey.NOTIFY_PROGRESS, mapOf("tv" to tvName, "percent" to state.percent)), state.percent, false)
            is RunState.AwaitingConfirm -> OperationNotice(tvId, copy.text(CopyKey.NOTIFY_LOOK), null, true)
            is RunState.RollingBack, is RunState.InDoubt -> OperationNotice(tvId, copy.text(CopyKey.NOTIFY_PROGRESS, mapOf("tv" to tvName, "percent" to 0)), null, false)
            else -> null
        }

    /** True when the plan is long, transfers something, or has sections. */
    fun needsForeground(plan: Plan): Boolean {
        // Example: six steps with no transfer and no sections give true.
        return plan.steps.size > 5 || plan.steps.any { it.rendered.transfer != null } || plan.sections.isNotEmpty()
    }
}
