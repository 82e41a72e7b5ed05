package tv.garverio.core.flows

import tv.garverio.core.engine.Engine
import tv.garverio.core.engine.RunState
import tv.garverio.core.model.TvId

/** The pseudo-TV id that owns the app-wide machines. */
val APP_GATE_ID = TvId("0000000000000000")

/**
 * True while a run owns the TV's machine: running, awaiting confirmation,
 * rolling back or in doubt.
 */
fun Engine.isWorking(tvId: TvId): Boolean =
    when (runState(tvId).value) {
        is RunState.Running,
        is RunState.AwaitingConfirm,
        is RunState.RollingBack,
        is RunState.InDoubt,
        -> true
        else -> false
    }
