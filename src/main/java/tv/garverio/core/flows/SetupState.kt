package tv.garverio.core.flows

import tv.garverio.core.discovery.FoundTv
import tv.garverio.core.engine.RunState
import tv.garverio.core.model.Level
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.PlanSummary
import tv.garverio.core.probe.ProbeStage

// The guided flow's states. Pure data only.

sealed interface SetupState {
    /** Finding your TV; found TVs are listed as they appear, with Wi-Fi and search status. */
    data class Welcome(
        val found: List<FoundTv>,
        val onWifi: Boolean,
        val looking: Boolean,
    ) : SetupState

    /** More than one TV found — pick. */
    data class Picker(val found: List<FoundTv>) : SetupState

    /** Probing the chosen TV — per-stage progress, with a partial summary once one is known. */
    data class Probing(val tvId: TvId, val stage: ProbeStage, val partial: PlanSummary?) : SetupState

    /** The probed TV's plan and level, with an optional sheet. */
    data class Found(
        val tvId: TvId,
        val plan: Plan,
        val level: Level,
        val sheet: Sheet?,
    ) : SetupState

    /** The check before a destructive change: the run waits for confirmation. */
    data class Check(
        val tvId: TvId,
        val run: RunState.AwaitingConfirm,
        val thumbnail: ByteArray?,
        val dockNames: List<String>,
    ) : SetupState

    /** Running, with an optional thumbnail. */
    data class Working(val tvId: TvId, val run: RunState.Running, val thumbnail: ByteArray?) : SetupState

    /** The verdict — the summary plus an optional restart state. */
    data class Done(val tvId: TvId, val summary: DoneSummary, val restartState: RestartState?) : SetupState

    /** A safe stop, described by its card. */
    data class Stopped(val tvId: TvId, val card: StopCard) : SetupState

    /** The TV has to be paired first. */
    data class PairingNeeded(val tv: FoundTv) : SetupState

    /** Developer mode is off — walk the user through one step at a time. */
    data class OpenDoor(
        val tv: FoundTv,
        val family: String,
        val step: Int,
        val phase: DoorPhase,
        /** The cert fingerprint, or null if not known. */
        val fingerprint: String?,
        /** The TV's status line, or null if there is none. */
        val banner: String?,
        val waitedMs: Long,
    ) : SetupState
}
