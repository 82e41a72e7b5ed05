/*
 * Models each phase of a run as a sealed set of cases, so a `when` over RunState must handle every
 * one. Every case except Idle carries the Plan. Only Running and AwaitingConfirm hold a thumbnail,
 * and Finished pairs a RunStatus with the skipped steps.
 */
package tv.garverio.core.engine

import tv.garverio.core.model.AdbError
import tv.garverio.core.planner.GuardedSection
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.Step

/**
 * A run's discriminated state.
 */
sealed interface RunState {
    data object Idle : RunState

    /**
     * Because thumbnail is a ByteArray, the generated equals and hashCode compare it by reference,
     * not by content.
     */
    data class Running(
        val plan: Plan,
        val step: Int,
        val narration: List<NarrationLine>,
        val percent: Int,
        val thumbnail: ByteArray?,
    ) : RunState

    data class AwaitingConfirm(
        val plan: Plan,
        val section: GuardedSection,
        val deadlineMs: Long,
        val homeCheck: Boolean?,
        val thumbnail: ByteArray?,
    ) : RunState

    data class Paused(
        val plan: Plan,
        val at: Int,
        val reason: PauseReason,
        val error: AdbError?,
    ) : RunState

    data class RollingBack(val plan: Plan, val step: Int) : RunState

    data class Finished(
        val plan: Plan,
        val status: RunStatus,
        val skipped: List<Step>,
        val home: HomeOutcome?,
    ) : RunState

    data class InDoubt(val plan: Plan, val step: Int) : RunState
}
