package tv.garverio.core.flows

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import tv.garverio.core.engine.Engine
import tv.garverio.core.engine.RunState
import tv.garverio.core.engine.StartResult
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.SnapshotReason
import tv.garverio.core.model.Tv
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.PlanRequest
import tv.garverio.core.planner.PlanResult
import tv.garverio.core.planner.Planner
import tv.garverio.core.probe.Prober
import tv.garverio.core.session.TvSession
import tv.garverio.core.spec.FactsTable
import tv.garverio.core.store.GatePass
import tv.garverio.core.store.SnapshotStore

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

/**
 * Shared clean-your-TV actions: take a snapshot, plan against it, start a run and
 * follow it until it finishes or pauses.
 */
class PlanRunner(
    private val planner: Planner,
    private val engine: Engine,
    private val gate: GateKeeper,
    private val ledger: RunLedger,
    private val facts: FactsTable,
    private val snapshots: SnapshotStore,
    private val prober: Prober,
) {
    /**
     * The TV's state for planning: its latest saved snapshot, or a fresh one, which is
     * then saved.
     */
    suspend fun snapshotFor(tv: Tv, session: TvSession): Snapshot =
        snapshots.latest(tv.id) ?: prober.snapshot(session, SnapshotReason.MANUAL).also { snapshots.save(it) }

    /**
     * A fresh snapshot, saved.
     */
    suspend fun freshSnapshot(session: TvSession): Snapshot =
        prober.snapshot(session, SnapshotReason.MANUAL).also { snapshots.save(it) }

    /** A fresh plan for the current pick set against the given TV state. */
    suspend fun plan(
        tv: Tv,
        request: PlanRequest,
        snapshot: Snapshot,
    ): PlanResult = planner.plan(request, snapshot, facts, ledger.changes(tv.id))

    /**
     * Start [plan] on [session]: satisfy the gate ([given] pass first, else ask),
     * start the run, record it in the ledger, and show it until it finishes or pauses.
     * With [given] = null and a plan that needs no pass the gate is never consulted.
     */
    suspend fun run(
        tv: Tv,
        plan: Plan,
        session: TvSession,
        given: GatePass? = null,
        onStarted: () -> Unit = {},
        onState: (RunState) -> Unit = {},
    ): RunOutcome {
        var pass = given
        // A pass from the caller is sent as is, even when the plan would not need one.
        if (pass == null && GateKeeper.needsPass(plan)) {
            pass = gate.pass(tv.id, tv.nickname) ?: return RunOutcome.GateCancelled
        }
        var result: StartResult = engine.start(plan, session, plan.hash, pass)
        // On a gate refusal, drop the cached pass and ask once more before giving up.
        if (result is StartResult.Refused && GateKeeper.isGateRefusal(result.reason)) {
            gate.forget(tv.id)
            // Only one retry. A second refusal of any kind falls through to StartRefused below.
            pass = gate.pass(tv.id, tv.nickname) ?: return RunOutcome.GateCancelled
            result = engine.start(plan, session, plan.hash, pass)
        }
        if (result is StartResult.Refused) return RunOutcome.StartRefused(result.reason)
        // Recorded only after the engine accepts the start, so a refused plan never shows up in
        // later ledger changes.
        ledger.record(plan)
        // This runs before any run state reaches onState.
        onStarted()
        return follow(tv, plan, resumed = false, onState)
    }

    /**
     * Show an already-started (or resumed) run until it finishes or pauses.
     * [resumed] = the engine owns it from before – an initial Paused state must not
     * end the wait on its own.
     */
    suspend fun follow(
        tv: Tv,
        plan: Plan,
        resumed: Boolean = false,
        onState: (RunState) -> Unit = {},
    ): RunOutcome {
        // True once this plan is seen in a non-paused state; a terminal state only
        // counts after that.
        var started = !resumed
        // onEach runs before first, so the state that ends the wait is also passed to onState.
        val end = engine.runState(tv.id)
            .onEach { state ->
                // Show only this plan's updates.
                if (state.planOrNull()?.id == plan.id) onState(state)
            }
            .first { state ->
                if (state.planOrNull()?.id == plan.id && state !is RunState.Paused) started = true
                // A resumed run may report Paused from its earlier stop, so Paused or Finished
                // ends the wait only after this plan has shown a non-paused state. A fresh run
                // needs no such state first.
                started && state.planOrNull()?.id == plan.id && (state is RunState.Finished || state is RunState.Paused)
            }
        // first only returns Finished or Paused, so the else branch cannot be taken.
        return when (end) {
            is RunState.Finished -> RunOutcome.Finished(end)
            is RunState.Paused -> RunOutcome.Paused(end)
            else -> error("unreachable")
        }
    }
}
