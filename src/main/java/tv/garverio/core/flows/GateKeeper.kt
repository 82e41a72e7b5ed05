package tv.garverio.core.flows

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.garverio.core.engine.StartRefusal
import tv.garverio.core.model.Op
import tv.garverio.core.model.TvId
import tv.garverio.core.ops.Privilege
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.PlanKind
import tv.garverio.core.store.Clock
import tv.garverio.core.store.CredentialGate
import tv.garverio.core.store.GateMethod
import tv.garverio.core.store.GatePass
import tv.garverio.core.store.GateResult

/**
 * The pass memory + prompt policy for the credential gate. A pass is per-TV
 * and lives in memory only. The subtitle is the caller's choice, while the
 * confirm mutex + pass cache are always shared, so concurrent callers never
 * get a double prompt.
 */
class GateKeeper(
    private val gate: CredentialGate,
    private val clock: Clock,
    private val copy: FlowCopy,
) {
    companion object {
        /**
         * A reboot-only plan never needs a pass; otherwise a pass is needed
         * when any step requires a gated privilege.
         */
        fun needsPass(plan: Plan): Boolean {
            // The shortcut needs both the REBOOT kind and only Reboot steps. A REBOOT plan with no
            // steps also returns false here, because all() is true on an empty list.
            if (plan.kind == PlanKind.REBOOT && plan.steps.all { it.op == Op.Reboot }) return false
            // Otherwise only each step's rendered privilege decides, so an empty non-reboot plan
            // needs no pass.
            return plan.steps.any { it.rendered.privilege in GATED }
        }
        private val GATED = setOf(
            Privilege.PROFILE_STEP, Privilege.COMMUNITY, Privilege.TAKEOVER,
        )

        /** Gate refusals retry with a fresh prompt instead of an error dialog. */
        fun isGateRefusal(r: StartRefusal): Boolean =
            r == StartRefusal.GATE_REQUIRED || r == StartRefusal.GATE_EXPIRED
    }

    /**
     * Guarded by synchronized(passes), not the mutex, so cached, remember and forget work from
     * non-suspending code even while a prompt is open.
     */
    private val passes = HashMap<TvId, GatePass>()
    /**
     * Held across gate.confirm, so a waiting caller finds the first caller's pass in the cache
     * instead of prompting again.
     */
    private val lock = Mutex()

    /** The cached still-valid pass for [tvId], else null. */
    fun cached(tvId: TvId): GatePass? = synchronized(passes) {
        // Expired entries are ignored, not removed. A pass whose expiry equals nowMs already
        // counts as expired.
        passes[tvId]?.takeIf { it.expiresAtMs > clock.nowMs() }
    }

    /**
     * The pairing prompt. Concurrent callers serialize on the mutex: the
     * first shows the prompt, the rest reuse the fresh pass. App-scope
     * passes are returned but never remembered per-TV.
     */
    suspend fun pass(tvId: TvId, tvName: String): GatePass? =
        passWithSubtitle(tvId, copy.text(CopyKey.GATE_SUBTITLE, mapOf("tv" to tvName)))

    /**
     * The prompt with a caller-owned subtitle. [forcePrompt] skips the cached
     * pass even inside its TTL. The fresh pass replaces the cache for the
     * same tvId.
     */
    suspend fun passWithSubtitle(
        tvId: TvId,
        subtitle: String,
        forcePrompt: Boolean = false,
    ): GatePass? = lock.withLock {
        if (!forcePrompt) {
            // This return leaves withLock, releasing the mutex.
            cached(tvId)?.let { return it }
        }
        when (val r = gate.confirm(tvId, copy.text(CopyKey.GATE_TITLE), subtitle)) {
            is GateResult.Passed -> { remember(r.pass); r.pass }
            is GateResult.NotAvailable -> { remember(r.pass); r.pass }
            // A failed prompt leaves any existing cached pass in place, including one skipped by
            // forcePrompt.
            GateResult.Failed -> null
        }
    }

    fun remember(pass: GatePass) {
        // Passes for APP_GATE_ID are never stored, so cached() is always null for that id and
        // every request for it prompts.
        if (pass.tvId == APP_GATE_ID) return
        // Overwrites the earlier pass for this TV, even one with a later expiry.
        synchronized(passes) { passes[pass.tvId] = pass }
    }

    fun forget(tvId: TvId) { synchronized(passes) { passes.remove(tvId) } }

    /** Drops every cached pass; the next request for any TV prompts again. */
    fun clear() { synchronized(passes) { passes.clear() } }

    /** True when the cached pass was granted without a screen lock. */
    fun noScreenLock(tvId: TvId): Boolean = cached(tvId)?.method == GateMethod.NONE
}
