package tv.garverio.core.flows

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import tv.garverio.core.engine.RunState
import tv.garverio.core.engine.RunStatus
import tv.garverio.core.engine.StartRefusal
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.Tv
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.PlanKind
import tv.garverio.core.planner.PlanRequest
import tv.garverio.core.planner.PlanResult
import tv.garverio.core.session.TvSession
import tv.garverio.core.model.TvId

/**
 * Every flow that changes a TV: connect, plan, run, and resolve a run that
 * was left paused.
 */
class TvWriter(private val d: ManageDeps) {

    /**
     * 5000 ms is 5 seconds; after that the run is treated as still paused.
     */
    companion object {
        /** How long to wait for the engine to leave the paused run after an open-write action. */
        const val MOVE_WAIT_MS = 5000L
    }

    /** Plan for the request and run it. [onBusy] sees the connection, then each stage of the run. */
    suspend fun write(
        tvId: TvId,
        request: PlanRequest,
        fresh: Boolean = false,
        onBusy: (Busy) -> Unit = {},
    ): WriteResult {
        onBusy(Busy.Connecting)
        val session = when (val access = d.access.session(tvId)) {
            is AccessResult.Ok -> access.session
            is AccessResult.Failed -> return WriteResult.Failed(access.error.toString())
            else -> return WriteResult.NoTv
        }
        val tv = d.tv(tvId) ?: return WriteResult.NoTv
        (d.engine.runState(tvId).value as? RunState.Paused)?.let { paused ->
            d.openWrites.show(tv, paused)
            return WriteResult.Paused(paused.plan, paused)
        }
        try {
            val snapshot = if (fresh) d.runner.freshSnapshot(session)
            else d.runner.snapshotFor(tv, session)
            val plan = when (val result = d.runner.plan(tv, request, snapshot)) {
                is PlanResult.Ok -> result.plan
                is PlanResult.Refused -> return WriteResult.Refused(result.reasons)
            }
            val outcome = d.runner.run(
                tv = tv,
                plan = plan,
                session = session,
                onStarted = { d.sessionEnd.touched(tvId) },
                onState = TvWriterWriteOutcome(onBusy),
            )
            return when (outcome) {
                is RunOutcome.Finished -> {
                    afterRun(tv, session, plan, outcome.state)
                    WriteResult.Done(plan, outcome.state)
                }
                is RunOutcome.Paused -> {
                    d.openWrites.show(tv, outcome.state)
                    WriteResult.Paused(plan, outcome.state)
                }
                is RunOutcome.StartRefused -> {
                    // When the engine refuses because a run is already open, openRun also shows
                    // that run on the strip. If nothing turns out to be paused, the refusal name
                    // becomes the failure.
                    if (outcome.refusal == StartRefusal.RUN_OPEN) {
                        // A run is already open: report that run rather than the refusal.
                        val paused = openRun(tv, session)
                        if (paused != null) return WriteResult.Paused(paused.plan, paused)
                    }
                    WriteResult.Failed(outcome.refusal.name)
                }
                RunOutcome.GateCancelled -> WriteResult.GateCancelled
            }
        } catch (e: CancellationException) {
            // Never swallow cancellation.
            throw e
        } catch (t: Throwable) {
            // Throwables with no message fall back to their toString text.
            return WriteResult.Failed(t.message ?: t.toString())
        }
    }

    /** After a finished run, writes a restore point from the TV's current record and profile. */
    private suspend fun afterRun(tv: Tv, session: TvSession, plan: Plan, finished: RunState.Finished) {
        // Restore-point writes, the debug toggle and abandoned runs leave no restore point.
        if (plan.kind == PlanKind.WRITE_RESTORE_POINT
            || plan.kind == PlanKind.DEBUG_OFF
            || finished.status == RunStatus.ABANDONED
        ) return
        // A TV removed mid-run falls back to the record the run started with.
        d.restorePoint.write(d.tv(tv.id) ?: tv, session, d.profileOf(tv))
    }

    /**
     * Resumes the TV's run in the engine unless it is already paused, then
     * returns the paused run if there is one; [publish] also shows it on the
     * open-write strip. Null when no run is paused.
     */
    suspend fun openRun(
        tv: Tv,
        session: TvSession,
        publish: Boolean = true,
    ): RunState.Paused? {
        // Only resume when not already paused, because a paused run is what callers want to act
        // on. A resume that fails is not reported; the state read below decides the result.
        if (!d.engine.runState(tv.id).value.let { it is RunState.Paused }) {
            try {
                d.engine.resume(tv.id, session)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // A failed resume is judged by the state read below.
            }
        }
        val paused = d.engine.runState(tv.id).value as? RunState.Paused ?: return null
        if (publish) d.openWrites.show(tv, paused)
        return paused
    }

    /** Resolves a paused run by the strip's action: carry on, undo or stop here. */
    suspend fun resolveOpen(tvId: TvId, action: OpenWriteAction): WriteResult {
        val tv = d.tv(tvId) ?: return WriteResult.NoTv
        // Mark the strip busy while the action runs.
        d.openWrites.update(tvId) { it.copy(busy = true, timedOut = false) }
        val session = when (val access = d.access.session(tvId)) {
            is AccessResult.Ok -> access.session
            is AccessResult.Failed -> {
                idle(tvId)
                return WriteResult.Failed(access.error.toString())
            }
            else -> {
                idle(tvId)
                return WriteResult.NoTv
            }
        }
        try {
            // Not published here: this flow sets the strip itself from the outcome below, and the
            // strip is still marked busy.
            val paused = openRun(tv, session, publish = false) ?: run {
                // No paused run is left to act on, so the strip is cleared and the result is NoTv.
                d.openWrites.clear(tvId)
                return WriteResult.NoTv
            }
            val plan = paused.plan
            when (action) {
                // Both need a gate pass when the plan asks for one.
                OpenWriteAction.CARRY_ON, OpenWriteAction.UNDO -> {
                    // A null pass means the gate was cancelled. The strip goes back to idle and
                    // the engine is not touched.
                    val pass = if (GateKeeper.needsPass(plan)) {
                        d.gate.pass(tvId, tv.nickname) ?: run {
                            idle(tvId)
                            return WriteResult.GateCancelled
                        }
                    } else null
                    // Recorded before the engine call so session-end handling sees this TV as
                    // touched even if the call throws.
                    d.sessionEnd.touched(tvId)
                    if (action == OpenWriteAction.CARRY_ON) d.engine.continueRun(tvId, pass)
                    else d.engine.undoRun(tvId, pass)
                }
                OpenWriteAction.STOP_HERE -> d.engine.abandon(tvId)
            }
            // Wait for the engine to leave the paused run: any other state ends the wait.
            val moved = withTimeoutOrNull(MOVE_WAIT_MS) {
                // Compared by equality, so any state different from the one read before the action
                // ends the wait, including a newer Paused state with different contents.
                d.engine.runState(tvId).first(TvWriterResolveOpenMoved(paused))
            }
            if (moved == null) {
                // Still paused: free the strip for another try.
                d.openWrites.update(tvId) { it.resetLatches().copy(busy = false) }
                return WriteResult.Paused(plan, paused)
            }
            val outcome = d.runner.follow(tv, plan)
            return when (outcome) {
                is RunOutcome.Finished -> {
                    d.openWrites.clear(tvId)
                    afterRun(tv, session, plan, outcome.state)
                    WriteResult.Done(plan, outcome.state)
                }
                is RunOutcome.Paused -> {
                    d.openWrites.show(tv, outcome.state)
                    WriteResult.Paused(plan, outcome.state)
                }
                else -> {
                    // Any other follow outcome, such as a refused start or a cancelled gate, is
                    // reported as a generic failure.
                    idle(tvId)
                    WriteResult.Failed("unexpected")
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            idle(tvId)
            return WriteResult.Failed(t.message ?: t.toString())
        }
    }

    /**
     * Clears only busy; timedOut and the latches keep their values.
     */
    private fun idle(tvId: TvId) =
        d.openWrites.update(tvId) { it.copy(busy = false) }

    /** Plans the request without running it; null when there is no TV, no snapshot or no plan. */
    suspend fun preview(tvId: TvId, request: PlanRequest, fresh: Boolean = false): Plan? {
        val tv = d.tv(tvId) ?: return null
        var snapshot: Snapshot? = null
        if (fresh) {
            // Prefer a fresh snapshot; a failed read falls back to the stored one.
            snapshot = d.access.live(tvId)?.let {
                try {
                    d.runner.freshSnapshot(it)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    null
                }
            }
        }
        // Snapshot order: fresh when asked and readable, then the stored latest, then one from a
        // live session. Without a live session the result is null.
        snapshot = snapshot ?: d.snapshots.latest(tvId) ?: run {
            val session = d.access.live(tvId) ?: return null
            d.runner.snapshotFor(tv, session)
        }
        // A refused plan also yields null, so callers cannot tell it apart from a missing TV or
        // snapshot.
        return (d.runner.plan(tv, request, snapshot) as? PlanResult.Ok)?.plan
    }
}

private class TvWriterWriteOutcome(private val onBusy: (Busy) -> Unit) : (RunState) -> Unit {
    override fun invoke(s: RunState) {
        // Only Running states report progress; every other state is silently ignored.
        if (s is RunState.Running) onBusy(Busy.Working(s.percent, s.narration.map { it.text }))
    }
}

// resolveOpen: true once the run state is no longer the given pause.
private class TvWriterResolveOpenMoved(private val paused: RunState.Paused) : suspend (RunState) -> Boolean {
    /**
     * Uses equals, not identity; any state unequal to the pause returns true.
     */
    override suspend fun invoke(it: RunState): Boolean = it != paused
}
