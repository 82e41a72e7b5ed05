package tv.garverio.core.engine

import kotlinx.coroutines.flow.StateFlow
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.Plan
import tv.garverio.core.session.TvSession
import tv.garverio.core.store.GatePass

/**
 * The execution engine: runs a [Plan] against a session.
 */
interface Engine {
    /**
     * Begin a run. The outcome is reported as a [StartResult].
     */
    suspend fun start(
        plan: Plan,
        session: TvSession,
        confirmed: Sha256,
        pass: GatePass?,
    ): StartResult

    /**
     * Resume the run for [tvId] against [session].
     */
    suspend fun resume(tvId: TvId, session: TvSession)

    /** Continue past a pause. */
    suspend fun continueRun(tvId: TvId, pass: GatePass?)

    /**
     * Undo the run: newest step first, and the open section is closed first.
     */
    suspend fun undoRun(tvId: TvId, pass: GatePass?)

    /** Confirm at the home pause. */
    suspend fun confirmHome(tvId: TvId)

    /** Reject at the home pause. */
    suspend fun rejectHome(tvId: TvId)

    /** Stop the run. */
    suspend fun stop(tvId: TvId)

    /** Abandon the run. */
    suspend fun abandon(tvId: TvId)

    /** Live narration for one TV. */
    fun runState(tvId: TvId): StateFlow<RunState>
}
