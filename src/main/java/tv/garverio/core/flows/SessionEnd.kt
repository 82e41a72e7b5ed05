package tv.garverio.core.flows

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.garverio.core.discovery.Discovery
import tv.garverio.core.model.DebugState
import tv.garverio.core.model.Endpoint
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.PlanRequest
import tv.garverio.core.planner.PlanResult
import tv.garverio.core.session.SessionManager
import tv.garverio.core.store.TvRepository

/**
 * Ends the wireless-debug sessions this app opened, and lets a TV be kept on.
 *
 * **1. Close it when the app leaves the foreground.** Once the app has been
 * in the background for [backgroundMs], every touched TV is switched off.
 *
 * **2. A TV can be kept on.** [keepDebuggingOn] is off by default and is only
 * held in memory.
 *
 * [switchOff] runs the debug-off plan, then probes port 5555 to confirm
 * whether the TV really stopped listening, and records what it found.
 */
class SessionEnd(
    private val sessions: SessionManager,
    private val discovery: Discovery,
    private val tvs: TvRepository,
    private val runner: PlanRunner,
    private val foreground: AppForeground,
    private val backgroundMs: Long = 600_000L,
    /** How many times port 5555 is probed after switching off. */
    private val probeTries: Int = 3,
    private val probeGapMs: Long = 1_000L,
) {
    private var watcher: Job? = null

    /** TVs whose sessions should be kept on. Held in memory only. */
    private val keepOn = HashSet<TvId>()

    /** TVs whose sessions should be ended later, in this process. */
    private val touched = LinkedHashSet<TvId>()

    fun keepDebuggingOn(tvId: TvId, on: Boolean) {
        synchronized(keepOn) { if (on) keepOn += tvId else keepOn -= tvId }
    }

    fun keepsDebuggingOn(tvId: TvId): Boolean = synchronized(keepOn) { tvId in keepOn }

    /** Marks a TV whose debugging session should be ended later. */
    fun touched(tvId: TvId) = synchronized(touched) { touched += tvId }

    /** Starts watching for the app leaving the foreground. */
    fun watch(scope: CoroutineScope) {
        // Cancelling the previous watcher keeps only one collector running when watch is called
        // again.
        watcher?.cancel()
        watcher = scope.launch {
            // collectLatest cancels the pending delay when the app returns to the foreground, so
            // each stay in the background restarts the full backgroundMs wait.
            foreground.foreground.collectLatest { fg ->
                if (!fg) {
                    delay(backgroundMs)
                    // Ending sessions must not be interrupted by cancellation
                    // of the collector.
                    withContext(NonCancellable) { endAll() }
                }
            }
        }
    }

    /**
     * Ends a session of a touched TV unless it is kept on.
     *
     * Returns null when nothing was switched off.
     */
    suspend fun end(tvId: TvId): DebugState? {
        if (!synchronized(touched) { tvId in touched }) return null
        if (keepsDebuggingOn(tvId)) return null
        return switchOff(tvId)
    }

    suspend fun endAll() {
        // A copy is iterated so switchOff can remove entries meanwhile, and the lock is not held
        // across suspension.
        for (id in synchronized(touched) { touched.toList() }) end(id)
    }

    /**
     * Switches a session off, probes the port, and says what the TV decided.
     */
    suspend fun switchOff(tvId: TvId): DebugState {
        // UNKNOWN leaves the TV in touched, so a later endAll tries it again.
        val session = sessions.existing(tvId) ?: return DebugState.UNKNOWN
        val tv = tvs.tvs.value.firstOrNull { it.id == tvId } ?: return DebugState.UNKNOWN
        val snapshot = runCatching { runner.snapshotFor(tv, session) }.getOrNull()
            ?: return DebugState.UNKNOWN

        val plan = (runner.plan(tv, PlanRequest.DebugOff, snapshot) as? PlanResult.Ok)?.plan
            ?: return DebugState.UNKNOWN

        // Run it; a failure is ignored and not retried.
        runCatching { runner.run(tv, plan, session) }

        // Probe port 5555 a few times, since the TV may keep listening briefly.
        val host = tv.endpoints.filterIsInstance<Endpoint.PlainTcp>().firstOrNull()?.host
        // Without a plain TCP host no probe runs, open stays false and the TV is recorded as OFF.
        var open = host?.let { discovery.probe5555(it) } == true
        var tries = 1
        // At most probeTries probes; with 3 tries and a 1000 ms gap, up to 2 s is spent waiting.
        while (open && tries < probeTries) {
            delay(probeGapMs)
            // host is non-null here, because open only becomes true after probing it.
            open = discovery.probe5555(host!!)
            tries++
        }
        val state = if (open) DebugState.ON else DebugState.OFF
        // The TV is read again so changes made during the probe delays are kept.
        tvs.upsert((tvs.tvs.value.firstOrNull { it.id == tvId } ?: tv).copy(debugging = state))
        // A TV still ON stays touched for a later attempt.
        if (state == DebugState.OFF) synchronized(touched) { touched -= tvId }
        return state
    }
}
