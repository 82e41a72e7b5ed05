package tv.garverio.core.engine

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException
import tv.garverio.core.model.ConnectionState
import tv.garverio.core.model.Op
import tv.garverio.core.model.Prior
import tv.garverio.core.model.SettingKey
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.SnapshotReason
import tv.garverio.core.model.TvId
import tv.garverio.core.ops.FailurePolicy
import tv.garverio.core.ops.OpRenderer
import tv.garverio.core.ops.Privilege
import tv.garverio.core.ops.RenderRefused
import tv.garverio.core.ops.Rendered
import tv.garverio.core.ops.Transfer
import tv.garverio.core.ops.VerifyResult
import tv.garverio.core.planner.GuardedSection
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.PlanKind
import tv.garverio.core.probe.ProbeException
import tv.garverio.core.probe.Prober
import tv.garverio.core.session.ExecSpec
import tv.garverio.core.session.InstallOutcome
import tv.garverio.core.session.SessionHold
import tv.garverio.core.session.TvSession
import tv.garverio.core.spec.ProfileSource
import tv.garverio.core.store.Clock
import tv.garverio.core.store.GatePass
import tv.garverio.core.store.SnapshotStore

/** Creates the state holder for a TV, starting idle. */
internal val flowUnit: (TvId) -> MutableStateFlow<RunState> = {
    MutableStateFlow<RunState>(RunState.Idle)
}

/**
 * The [Engine]: runs a plan's rendered steps on the TV one at a time, journaling a Begin before
 * each and a Done or Failed after it, so a run can be resumed, undone or abandoned from the
 * journal. A guarded section (the home switch) waits for the user's confirmation and is rolled
 * back when it is refused, times out or cannot finish.
 */
class DefaultEngine(
    private val renderer: OpRenderer,
    private val prober: Prober,
    private val journal: Journal,
    private val snapshots: SnapshotStore,
    private val plans: PlanStore,
    private val clock: Clock,
    private val scope: CoroutineScope,
    private val profiles: ProfileSource,
) : Engine {

    /** One run in progress (or paused) on a TV. */
    class Run internal constructor(val plan: Plan, val session: TvSession) {
        /** Sections armed and not yet confirmed or rolled back. */
        val openSections: MutableSet<String> = mutableSetOf()
        /** The next step to run. */
        var at: Int = 0
        var hold: SessionHold? = null
        /** Indices of the steps done, in ascending order. */
        val done: MutableSet<Int> = sortedSetOf()
        val states: MutableMap<Int, NarrationState> = mutableMapOf()
        var undoing: Boolean = false
        var home: HomeOutcome? = null
        var lastPause: PauseReason? = null
        /** The user's answer at the home check: true confirms, false rejects. */
        val decisions: Channel<Boolean> = Channel(Channel.CONFLATED)
    }

    /** How one step went. */
    sealed interface Outcome {
        data object Ok : Outcome
        /** The connection broke: the step's fate is unknown. */
        data class Lost(val error: AdbError) : Outcome
        /** The step ran and did not take. */
        data class Failed(val exit: Int?, val error: String) : Outcome
        /** The TV, the guard or the renderer said no. */
        data class Refused(val exit: Int?, val error: String) : Outcome
    }

    private val flows = ConcurrentHashMap<TvId, MutableStateFlow<RunState>>()
    private val runs = ConcurrentHashMap<TvId, Run>()
    private val jobs = ConcurrentHashMap<TvId, Job>()
    private val lock = Mutex()

    private fun flow(tvId: TvId): MutableStateFlow<RunState> = flows.getOrPut(tvId) { flowUnit(tvId) }

    override fun runState(tvId: TvId): StateFlow<RunState> = flow(tvId)

    override suspend fun start(plan: Plan, session: TvSession, confirmed: Sha256, pass: GatePass?): StartResult =
        lock.withLock {
            val refusal = when {
                runs.containsKey(plan.tvId) || journal.openRuns(plan.tvId).isNotEmpty() -> StartRefusal.RUN_OPEN
                session.tvId != plan.tvId -> StartRefusal.WRONG_TV
                session.state.value !is ConnectionState.Connected -> StartRefusal.NOT_CONNECTED
                // The user confirmed exactly these lines: the plan's hash over its rendered steps.
                confirmed != plan.hash || renderer.planHash(plan.steps.map { it.rendered }) != plan.hash ->
                    StartRefusal.HASH_MISMATCH
                else -> gateRefusal(plan, pass)
            }
            if (refusal != null) return@withLock StartResult.Refused(refusal)
            val run = Run(plan, session)
            runs[plan.tvId] = run
            launch(run) { execute(run, true) }
            StartResult.Started
        }

    override suspend fun resume(tvId: TvId, session: TvSession) {
        val run = lock.withLock {
            if (runs.containsKey(tvId)) return
            val planId = journal.openRuns(tvId).lastOrNull() ?: return
            val records = journal.read(planId)
            val plan = plans.load(tvId, planId) ?: JournalStepR.build(records, tvId) ?: return
            Run(plan, session).also { run ->
                Replay.apply(records, run.done, run.openSections, mutableSetOf())
                run.undoing = Replay.undoStarted(records)
                run.lastPause = records.filterIsInstance<JournalRecord.Paused>().lastOrNull()?.reason
                run.done.forEach { run.states[it] = NarrationState.DONE }
                runs[tvId] = run
            }
        }
        // Settled before returning, so the caller reads the paused state right away.
        guarded(run) { checkSafety(run, Replay.inDoubt(journal.read(run.plan.id)), run.plan) }
    }

    override suspend fun continueRun(tvId: TvId, pass: GatePass?) {
        val run = runs[tvId] ?: return
        if (jobs[tvId]?.isActive == true || gateRefusal(run.plan, pass) != null) return
        launch(run) { if (run.undoing) undoRunSteps(run, tvId) else continueRun(run) }
    }

    override suspend fun undoRun(tvId: TvId, pass: GatePass?) {
        val run = runs[tvId] ?: return
        if (jobs[tvId]?.isActive == true || gateRefusal(run.plan, pass) != null) return
        launch(run) { undoRunSteps(run, tvId) }
    }

    override suspend fun confirmHome(tvId: TvId) {
        if (flow(tvId).value is RunState.AwaitingConfirm) runs[tvId]?.decisions?.trySend(true)
    }

    override suspend fun rejectHome(tvId: TvId) {
        if (flow(tvId).value is RunState.AwaitingConfirm) runs[tvId]?.decisions?.trySend(false)
    }

    override suspend fun stop(tvId: TvId) {
        val run = runs[tvId] ?: return
        jobs.remove(tvId)?.cancelAndJoin()
        run.hold?.close()
        run.lastPause = PauseReason.USER_STOP
        guarded(run) { checkSafety(run, Replay.inDoubt(journal.read(run.plan.id)), run.plan) }
    }

    override suspend fun abandon(tvId: TvId) {
        val run = runs[tvId] ?: return
        jobs.remove(tvId)?.cancelAndJoin()
        run.hold?.close()
        launch(run) {
            // A plan rebuilt from the journal holds only its section.
            if (run.plan.steps.isEmpty()) {
                abandonFromJournal(run)
            } else {
                abandonJob(run.plan.sections.firstOrNull { it.name in run.openSections }, run, accessibilityRestore(run))
            }
        }
    }

    private fun launch(run: Run, block: suspend () -> Unit) {
        jobs[run.plan.tvId] = scope.launch { guarded(run, block) }
    }

    /** A pass is needed when a step needs a gated privilege; a reboot-only plan never needs one. */
    private fun gateRefusal(plan: Plan, pass: GatePass?): StartRefusal? = when {
        pass != null -> if (pass.expiresAtMs <= clock.nowMs()) StartRefusal.GATE_EXPIRED else null
        plan.kind == PlanKind.REBOOT && plan.steps.all { it.op == Op.Reboot } -> null
        plan.steps.any { it.rendered.privilege in GATED } -> StartRefusal.GATE_REQUIRED
        else -> null
    }

    /** Runs [block]; an error it does not handle settles the run and pauses it. */
    private suspend fun guarded(run: Run, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: AdbException) {
            try {
                checkSafety(run, Replay.inDoubt(journal.read(run.plan.id)), run.plan)
            } catch (again: AdbException) {
                pause(run, PauseReason.CONNECTION_LOST, again.error)
            }
        } catch (e: ProbeException) {
            pause(run, PauseReason.STEP_FAILED, null)
        }
    }

    /**
     * Runs the plan from [Run.at]. A fresh run is saved and journaled first; a continued one is
     * checked against the TV's state now and pauses as stale when a step's prior no longer holds.
     */
    private suspend fun execute(run: Run, persist: Boolean) {
        val plan = run.plan
        if (persist) {
            plans.save(plan)
            journal.append(
                JournalRecord.PlanStart(plan.id, plan.tvId, plan.baseSnapshot, plan.steps.size, plan.hash, plan.appVersion, clock.nowMs()),
            )
        } else {
            val now = prober.snapshot(run.session, SnapshotReason.PRE_PLAN).also { snapshots.save(it) }
            val diff = Staleness.diff(plan.steps.drop(run.at).filter { it.index !in run.done }, now)
            if (diff.isNotEmpty()) {
                pause(run, PauseReason.STALE, AdbError.Policy.Stale(diff))
                return
            }
        }
        run.hold = run.session.hold()
        while (run.at < plan.steps.size) {
            val i = run.at
            val step = plan.steps[i]
            val section = plan.sections.firstOrNull { i in it.from..it.to }
            if (i !in run.done) {
                if (section != null && i == section.from && section.name !in run.openSections) {
                    // The deadline is when the safety timer acts on its own.
                    val window = (step.op as? Op.ArmHomeWatchdog)?.seconds?.times(1000L) ?: section.confirmWindowMs
                    journal.append(
                        JournalRecord.Section(plan.id, section.name, section.token, SectionState.ARMED, clock.nowMs() + window),
                    )
                    run.openSections += section.name
                }
                run.states[i] = NarrationState.DOING
                flow(plan.tvId).value = running(run, i)
                val outcome = perform(run, i, step.op, step.rendered, step.prior)
                when (outcome) {
                    Outcome.Ok -> {
                        run.done += i
                        run.states[i] = NarrationState.DONE
                    }
                    is Outcome.Lost -> {
                        pause(run, PauseReason.CONNECTION_LOST, outcome.error)
                        return
                    }
                    is Outcome.Failed, is Outcome.Refused -> {
                        run.states[i] = if (outcome is Outcome.Refused) NarrationState.SKIPPED else NarrationState.FAILED
                        when (step.onFailure) {
                            FailurePolicy.CONTINUE -> Unit
                            FailurePolicy.SKIP_IF_REFUSED -> if (outcome is Outcome.Failed) {
                                pause(run, PauseReason.STEP_FAILED, null)
                                return
                            }
                            FailurePolicy.STOP_AND_ROLLBACK -> {
                                if (section != null && section.name in run.openSections) {
                                    if (rollbackSection(run, section, HomeOutcome.VERIFY_FAILED)) {
                                        finishWithSkips(run, HomeOutcome.VERIFY_FAILED, i + 1)
                                    }
                                } else {
                                    pause(run, PauseReason.STEP_FAILED, null)
                                }
                                return
                            }
                        }
                    }
                }
            }
            if (section != null && i == section.to && section.name in run.openSections && !awaitConfirm(run, section)) return
            run.at = i + 1
        }
        val skipped = plan.steps.any { run.states[it.index] == NarrationState.SKIPPED || run.states[it.index] == NarrationState.FAILED }
        end(run, if (skipped) RunStatus.COMPLETED_WITH_SKIPS else RunStatus.COMPLETED, run.home)
    }

    private fun running(run: Run, i: Int): RunState.Running {
        val steps = run.plan.steps
        val narration = steps.filter { it.narration.isNotEmpty() }
            .map { NarrationLine(it.narration, run.states[it.index] ?: NarrationState.UPCOMING) }
        return RunState.Running(run.plan, i, narration, run.done.size * 100 / steps.size.coerceAtLeast(1), null)
    }

    /**
     * The home check: the new home is shown and the user has the section's window to confirm it.
     * True when confirmed; otherwise the section is rolled back and the run finished.
     */
    private suspend fun awaitConfirm(run: Run, section: GuardedSection): Boolean {
        val plan = run.plan
        val focus = try {
            prober.homeFocus(run.session)
        } catch (e: ProbeException) {
            null
        }
        val home = if (focus != null && focus.pkg in section.rollbackIfFocus) {
            HomeOutcome.WRONG_FOCUS
        } else {
            val thumbnail = try {
                prober.screenshot(run.session)
            } catch (e: ProbeException) {
                null
            }
            val deadline = clock.nowMs() + section.confirmWindowMs
            run.decisions.tryReceive()
            flow(plan.tvId).value = RunState.AwaitingConfirm(plan, section, deadline, focus?.let { it == section.expectedHome }, thumbnail)
            when (withTimeoutOrNull(section.confirmWindowMs) { awaitConfirmDecision(run) }) {
                true -> HomeOutcome.CONFIRMED
                false -> HomeOutcome.USER_SAID_NO
                null -> HomeOutcome.TIMED_OUT
            }
        }
        if (home != HomeOutcome.CONFIRMED) {
            if (rollbackSection(run, section, home)) finishWithSkips(run, home, section.to + 1)
            return false
        }
        journal.append(JournalRecord.Section(plan.id, section.name, section.token, SectionState.CONFIRMED, clock.nowMs()))
        run.openSections -= section.name
        run.home = home
        return true
    }

    /** Waits for the next decision sent on the run's channel. */
    private suspend fun awaitConfirmDecision(run: Run): Boolean {
        // Suspends until a decision arrives; receive throws if the channel is closed.
        return run.decisions.receive()
    }

    /**
     * Runs one op on the TV: its lines, then its transfer, then the read that checks it. The
     * Begin is journaled first and a Done or Failed after; a broken connection leaves the step
     * in doubt.
     */
    private suspend fun perform(run: Run, i: Int, op: Op, rendered: Rendered, prior: Prior?): Outcome {
        val plan = run.plan
        val session = run.session
        val started = clock.monotonicMs()
        journal.append(JournalRecord.Begin(plan.id, i, op, rendered.lines.map { it.text }, prior, clock.nowMs()))
        return try {
            var exit = 0
            val out = StringBuilder()
            // A reboot goes through the session, which waits for the TV to come back.
            for (line in rendered.lines.takeUnless { op == Op.Reboot }.orEmpty()) {
                val r = session.exec(line, spec(rendered))
                exit = r.exit
                out.append(r.stdout)
                if (r.exit != 0) {
                    journal.append(JournalRecord.Failed(plan.id, i, r.exit, "exit ${r.exit}", r.stderr.take(STDERR_HEAD)))
                    return Outcome.Refused(r.exit, r.stderr.take(STDERR_HEAD))
                }
            }
            when (val t = rendered.transfer) {
                is Transfer.Push -> session.push(t.src, t.dest)
                is Transfer.Pull -> session.pull(t.src, t.maxBytes)
                is Transfer.StreamInstall -> {
                    val installed = session.installStream(t.src, t.size) {}
                    if (installed is InstallOutcome.Failed) {
                        journal.append(JournalRecord.Failed(plan.id, i, null, installed.code, installed.detail.take(STDERR_HEAD)))
                        return Outcome.Failed(null, installed.code)
                    }
                }
                null -> Unit
            }
            when (op) {
                is Op.Settle -> delay(rendered.timeoutMs)
                Op.Reboot -> {
                    session.reboot()
                    session.awaitBoot(rendered.timeoutMs)
                }
                else -> Unit
            }
            // A step without a read of its own is checked against its own output.
            val checked = rendered.receipt?.let { read(session, renderer.render(it)) } ?: out.toString()
            val result = renderer.check(op, checked, prior ?: Prior())
            if (result is VerifyResult.Mismatch) {
                journal.append(JournalRecord.Failed(plan.id, i, exit, "expected ${result.expected}", result.actual))
                return Outcome.Failed(exit, "expected ${result.expected}")
            }
            val apk = installedApkCheck(session, op)
            if (apk is Outcome.Failed) {
                journal.append(JournalRecord.Failed(plan.id, i, exit, apk.error, ""))
                return apk
            }
            journal.append(JournalRecord.Done(plan.id, i, exit, rendered.receipt != null, clock.monotonicMs() - started))
            Outcome.Ok
        } catch (e: RenderRefused) {
            journal.append(JournalRecord.Failed(plan.id, i, null, e.reason, ""))
            Outcome.Refused(null, e.reason)
        } catch (e: AdbException) {
            when (val error = e.error) {
                is AdbError.Transport, is AdbError.Auth -> Outcome.Lost(error)
                is AdbError.Policy -> {
                    journal.append(JournalRecord.Failed(plan.id, i, null, error.toString(), ""))
                    Outcome.Refused(null, error.toString())
                }
                is AdbError.NonZeroExit, is AdbError.Device -> {
                    val exit = (error as? AdbError.NonZeroExit)?.exit
                    journal.append(JournalRecord.Failed(plan.id, i, exit, error.toString(), ""))
                    Outcome.Failed(exit, error.toString())
                }
            }
        }
    }

    private fun spec(r: Rendered) = ExecSpec(timeoutMs = r.timeoutMs, idleTimeoutMs = r.timeoutMs, stdoutCap = r.stdoutCap)

    /** The stdout of a read's lines. */
    private suspend fun read(session: TvSession, r: Rendered): String =
        r.lines.map { session.exec(it, spec(r)).stdout }.joinToString("\n")

    /** An installed APK must be the very file the plan installed. */
    private suspend fun installedApkCheck(session: TvSession, op: Op): Outcome {
        val (pkg, sha256) = when (op) {
            is Op.Install -> op.pkg to op.sha256
            is Op.InstallStream -> op.pkg to op.sha256
            else -> return Outcome.Ok
        }
        val found = prober.installedSha256(session, pkg)
        return if (found == sha256) Outcome.Ok else Outcome.Failed(null, "installed ${pkg.value} is ${found?.value ?: "unreadable"}")
    }

    /**
     * Rolls an open section back with its own rollback ops, then journals it ROLLED_BACK. Each op
     * is journaled under the step it reverts. False when the rollback could not finish (the run
     * is then paused).
     */
    private suspend fun rollbackSection(run: Run, section: GuardedSection, home: HomeOutcome): Boolean {
        val plan = run.plan
        flow(plan.tvId).value = RunState.RollingBack(plan, section.from)
        journal.append(JournalRecord.Rollback(plan.id, section.from))
        for (op in section.rollback) {
            // Only the in-section contract's ops run here.
            if (!StepR.allows(op, section)) continue
            val i = undoIndex(plan, section, op)
            val outcome = try {
                perform(run, i, op, renderer.render(op), null)
            } catch (refused: RenderRefused) {
                Outcome.Refused(null, refused.reason)
            }
            if (outcome is Outcome.Lost) {
                pause(run, PauseReason.CONNECTION_LOST, outcome.error)
                return false
            }
            if (outcome != Outcome.Ok && StepR.mustSucceed(op)) {
                pause(run, PauseReason.STEP_FAILED, null)
                return false
            }
        }
        for (i in section.from..section.to) {
            if (run.done.remove(i) || run.states[i] != null) run.states[i] = NarrationState.SKIPPED
        }
        journal.append(JournalRecord.Section(plan.id, section.name, section.token, SectionState.ROLLED_BACK, clock.nowMs()))
        run.openSections -= section.name
        run.home = home
        return true
    }

    /** The section step a rollback op reverts; the arm step for the rest. */
    private fun undoIndex(plan: Plan, section: GuardedSection, op: Op): Int {
        val inside = plan.steps.filter { it.index in section.from..section.to }
        return when (op) {
            is Op.Enable -> inside.lastOrNull { it.op == Op.Disable(op.pkg) }?.index
            is Op.SetHome -> inside.lastOrNull { it.op is Op.SetHome }?.index
            is Op.KillWatchdog -> section.from
            else -> null
        } ?: section.from
    }

    /** Marks the steps from [from] on as skipped and ends the run with the home outcome. */
    private suspend fun finishWithSkips(run: Run, home: HomeOutcome, from: Int) {
        for (i in from until run.plan.steps.size) if (i !in run.done) run.states[i] = NarrationState.SKIPPED
        run.home = home
        end(run, RunStatus.COMPLETED_WITH_SKIPS, home)
    }

    /** Journals the pause, lets go of the session and shows the paused run. */
    private suspend fun pause(run: Run, reason: PauseReason, error: AdbError?) {
        journal.append(JournalRecord.Paused(run.plan.id, run.at, reason))
        run.lastPause = reason
        run.hold?.close()
        run.hold = null
        flow(run.plan.tvId).value = RunState.Paused(run.plan, run.at, reason, error)
    }

    /** Journals the end, saves the TV's state after the plan and shows the finished run. */
    private suspend fun end(run: Run, status: RunStatus, home: HomeOutcome?) {
        val plan = run.plan
        journal.append(JournalRecord.End(plan.id, status))
        try {
            snapshots.save(prober.snapshot(run.session, SnapshotReason.POST_PLAN))
        } catch (e: AdbException) {
            // The next probe takes it.
        } catch (e: ProbeException) {
        }
        run.hold?.close()
        run.hold = null
        runs.remove(plan.tvId, run)
        val skipped = plan.steps.filter { run.states[it.index] == NarrationState.SKIPPED || run.states[it.index] == NarrationState.FAILED }
        flow(plan.tvId).value = RunState.Finished(plan, status, skipped, home)
    }

    /** The steps that switch accessibility back on after a done step switched it off. */
    private fun accessibilityRestore(run: Run): List<Int> {
        val keys = setOf(SettingKey.ENABLED_ACCESSIBILITY, SettingKey.ACCESSIBILITY_ENABLED)
        fun put(i: Int) = (run.plan.steps[i].op as? Op.SettingsPut)?.takeIf { it.key in keys }
        val off = run.done.firstOrNull { put(it)?.let { op -> op.value == null || op.value == "0" } == true } ?: return emptyList()
        return (off + 1 until run.plan.steps.size).filter { i ->
            i !in run.done && put(i)?.let { op -> op.value != null && op.value != "0" } == true
        }
    }

    /** Runs the [restore] steps; false when the connection broke (the run is then paused). */
    private suspend fun finishAccessibilityRestore(run: Run, restore: List<Int>): Boolean {
        for (i in restore) {
            val step = run.plan.steps[i]
            val outcome = perform(run, i, step.op, step.rendered, step.prior)
            if (outcome is Outcome.Lost) {
                pause(run, PauseReason.CONNECTION_LOST, outcome.error)
                return false
            }
            if (outcome == Outcome.Ok) {
                run.done += i
                run.states[i] = NarrationState.DONE
            }
        }
        return true
    }

    /**
     * Continues a run: if one of the plan's sections is still open, it is rolled back
     * with CONNECTION_LOST under guard and the rest is finished with skips; otherwise
     * the run is executed without persisting.
     */
    private suspend fun continueRun(run: Run) {
        // If several sections are open, only the first in plan order is rolled back here.
        val section = run.plan.sections.firstOrNull { it.name in run.openSections }
        if (section != null) {
            guarded(run) { continueRunGuarded(run, section) }
        } else {
            execute(run, false)
        }
    }

    /**
     * Skips are finished from run.at only after the rollback reports success.
     */
    private suspend fun continueRunGuarded(run: Run, section: GuardedSection) {
        if (rollbackSection(run, section, HomeOutcome.CONNECTION_LOST)) {
            finishWithSkips(run, HomeOutcome.CONNECTION_LOST, run.at)
        }
    }

    /**
     * Abandons a run: rolls back the open section (if any) with CONNECTION_LOST,
     * finishes the accessibility restore and ends the run as ABANDONED. Stops early
     * when a step reports false.
     */
    private suspend fun abandonJob(section: GuardedSection?, run: Run, restore: List<Int>) {
        if (section != null && !rollbackSection(run, section, HomeOutcome.CONNECTION_LOST)) {
            return
        }
        // Reached only with no section or a successful rollback, so restore never follows a failed
        // rollback.
        if (!finishAccessibilityRestore(run, restore)) {
            return
        }
        end(run, RunStatus.ABANDONED, run.home)
    }

    /**
     * Abandon using the journal: takes a hold on the session, rolls back the plan's
     * single section with CONNECTION_LOST and, if that succeeds, ends the run as ABANDONED.
     */
    private suspend fun abandonFromJournal(run: Run) {
        run.hold = run.session.hold()
        // single() throws when the plan has zero sections or more than one.
        val section = run.plan.sections.single()
        if (rollbackSection(run, section, HomeOutcome.CONNECTION_LOST)) {
            end(run, RunStatus.ABANDONED, run.home)
        }
    }

    private suspend fun undoRunSteps(run: Run, tvId: TvId) {
        // Close any open section first.
        run.plan.sections.firstOrNull { it.name in run.openSections }?.let { section ->
            if (!rollbackSection(run, section, HomeOutcome.CONNECTION_LOST)) return
        }
        run.undoing = true
        flow(tvId).value = RunState.RollingBack(run.plan, run.at)
        journal.append(JournalRecord.Rollback(run.plan.id, run.at))
        // One at a time, newest first; a failed step does not stop the rest.
        for (i in run.done.toList().asReversed()) {
            val step = run.plan.steps[i]
            // A step without a recorded prior is inverted against an empty Prior().
            val prior = step.prior ?: Prior()
            // Steps with no inverse or a refused render are skipped and stay in done.
            val inverse = renderer.inverse(step.op, prior) ?: continue
            val rendered = try {
                renderer.render(inverse)
            } catch (refused: RenderRefused) {
                continue
            }
            flow(tvId).value = RunState.RollingBack(run.plan, i)
            val outcome = perform(run, i, inverse, rendered, null)
            // A lost connection stops the undo; unreached steps stay done.
            if (outcome is Outcome.Lost) {
                pause(run, PauseReason.CONNECTION_LOST, outcome.error)
                return
            }
            // Only Ok removes a step from done; other outcomes leave it there.
            if (outcome == Outcome.Ok) {
                run.done.remove(i)
                run.states[i] = NarrationState.UPCOMING
            }
        }
        end(run, RunStatus.ROLLED_BACK, run.home)
    }

    /** Closes any open section, settles the in-doubt step if there is one, then pauses. */
    private suspend fun checkSafety(run: Run, inDoubt: Int?, plan: Plan) {
        // Without a connection nothing can be rolled back or probed, so the run only pauses.
        if (run.session.state.value !is ConnectionState.Connected) {
            pause(run, PauseReason.CONNECTION_LOST, AdbError.Transport.Closed)
            return
        }
        run.hold?.close()
        run.hold = run.session.hold()
        // A known in-doubt step overrides the earlier pause reason; with neither, IN_DOUBT is used.
        var reason = if (inDoubt != null) PauseReason.IN_DOUBT else run.lastPause ?: PauseReason.IN_DOUBT
        // Next step after the highest done one, e.g. done {0, 1, 4} gives 5; empty gives 0.
        run.at = inDoubt ?: ((run.done.maxOrNull() ?: -1) + 1)

        // Never leave an open section behind.
        plan.sections.firstOrNull { it.name in run.openSections }?.let { section ->
            flow(plan.tvId).value = RunState.RollingBack(plan, section.from)
            // A failed rollback returns here, skipping the pause below.
            if (!rollbackSection(run, section, HomeOutcome.CONNECTION_LOST)) return
            reason = PauseReason.CONNECTION_LOST
        }

        var at = run.done.maxOrNull()?.plus(1) ?: 0
        if (inDoubt == null) {
            run.at = at
            pause(run, reason, null)
            return
        }

        // Ask the device what happened to the one step whose fate we do not know.
        val step = plan.steps[inDoubt]
        flow(plan.tvId).value = RunState.InDoubt(plan, inDoubt)
        // A step with no verify probe is treated as unverified.
        val verified = step.rendered.receipt?.let { probe ->
            val session = run.session
            val out = read(session, renderer.render(probe))
            renderer.check(step.op, out, step.prior ?: Prior()) == VerifyResult.Ok &&
                installedApkCheck(session, step.op) == Outcome.Ok
        } ?: false
        if (!verified) {
            // Unverified: the run resumes at the in-doubt step itself.
            at = inDoubt
            run.at = at
            pause(run, reason, null)
            return
        }
        // Journaled as done only after the device confirmed it.
        journal.append(JournalRecord.Done(plan.id, inDoubt, 0, true, 0L, true))
        run.done.add(inDoubt)
        run.states[inDoubt] = NarrationState.DONE
        at = inDoubt + 1
        run.at = at
        pause(run, reason, null)
    }

    companion object {
        /** Privileges a step may only use with a gate pass. */
        private val GATED = setOf(Privilege.PROFILE_STEP, Privilege.COMMUNITY, Privilege.TAKEOVER)
        private const val STDERR_HEAD = 200
    }
}
