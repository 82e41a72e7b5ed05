package tv.garverio.core.engine

import kotlinx.coroutines.flow.StateFlow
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
        confirmed: String,
        pass: GatePass,
    ): StartResult

    /**
     * Resume the run for [tvId] against [session].
     */
    suspend fun resume(tvId: String, session: TvSession)

    /** Continue past a pause. */
    suspend fun continueRun(tvId: String, pass: GatePass)

    /**
     * Undo the run: newest step first, and the open section is closed first.
     */
    suspend fun undoRun(tvId: String, pass: GatePass)

    /** Confirm at the home pause. */
    suspend fun confirmHome(tvId: String)

    /** Reject at the home pause. */
    suspend fun rejectHome(tvId: String)

    /** Stop the run. */
    suspend fun stop(tvId: String)

    /** Abandon the run. */
    suspend fun abandon(tvId: String)

    /** Live narration for one TV. */
    fun runState(tvId: String): StateFlow<RunState>
}
