package tv.garverio.core.flows

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.garverio.core.model.Op
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.PlanRequest
import tv.garverio.core.planner.PlanResult

/** Checks a TV for leftover packages that are still to be switched off, and switches them off on request. Reduce + effects only. */
class LeftoversMachine(
    private val d: ManageDeps,
    scope: CoroutineScope,
    private val tvId: TvId,
) : Machine<LeftoversState, LeftoversIntent, ManageEffect>(LeftoversState.Checking, scope) {

    init {
        scope.launch { check() }
    }

    /**
     * Private, so only this machine's own coroutines can replace the whole state.
     */
    private data class Show(val s: LeftoversState)

    override fun reduce(state: LeftoversState, event: Any): LeftoversState = when (event) {
        is Show -> event.s
        /**
         * Reduce shows Checking at once, and handle then starts the new check.
         */
        LeftoversIntent.CheckAgain -> LeftoversState.Checking
        else -> state
    }

    override fun handle(event: Any, before: LeftoversState, after: LeftoversState) {
        when (event) {
            // Only a Found state carries the names and plan, so SwitchOff in any other state is
            // ignored.
            LeftoversIntent.SwitchOff -> if (before is LeftoversState.Found) scope.launch { switchOff(before) }
            LeftoversIntent.NotNow -> effect(ManageEffect.Navigate("back"))
            LeftoversIntent.CheckAgain -> scope.launch { check() }
        }
    }

    private suspend fun check() {
        val tv = d.tv(tvId) ?: return send(Show(LeftoversState.Failed))
        val session = (d.access.session(tvId) as? AccessResult.Ok)?.session ?: return send(Show(LeftoversState.Failed))
        // Any failure counts as a failed check; cancellation still propagates.
        val result = try {
            Result.success(run {
                val snapshot = d.runner.freshSnapshot(session)
                val expected = d.ledger.switchedOffByUs(tvId).toSet()
                d.runner.plan(tv, PlanRequest.Leftovers(expected), snapshot)
            })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // A thrown error and a non-Ok plan both end as Failed.
        val plan = (result.getOrNull() as? PlanResult.Ok)?.plan ?: return send(Show(LeftoversState.Failed))

        // Only Disable steps count as leftovers; an empty list shows Nothing.
        val switchedOffByUs = plan.steps.mapNotNull { (it.op as? Op.Disable)?.pkg }
        send(Show(if (switchedOffByUs.isEmpty()) LeftoversState.Nothing else LeftoversState.Found(switchedOffByUs.map { d.nameOf(it) }, plan)))
    }

    /** Writes the leftovers plan through TvWriter and reports how many packages were switched off; a cancelled or paused write returns to Found. */
    private suspend fun switchOff(found: LeftoversState.Found) {
        send(Show(LeftoversState.Working(0)))
        val expected = d.ledger.switchedOffByUs(tvId).toSet()
        // The ledger is read again here rather than reusing the Found plan. Done counts Disable
        // steps the write did not skip, e.g. 5 names with 2 skipped reports 3.
        when (val res = TvWriter(d).write(tvId, PlanRequest.Leftovers(expected)) { b ->
            if (b is Busy.Working) send(Show(LeftoversState.Working(b.percent)))
        }) {
            is WriteResult.Done -> send(Show(LeftoversState.Done(found.names.size - res.finished.skipped.count { it.op is Op.Disable })))
            WriteResult.NoTv, WriteResult.GateCancelled, is WriteResult.Paused -> send(Show(found)) // cancelled or paused: back to the list
            else -> send(Show(LeftoversState.Failed))
        }
    }
}
