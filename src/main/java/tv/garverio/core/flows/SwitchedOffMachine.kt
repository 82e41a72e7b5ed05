/*
 * Builds the list of apps the ledger records as switched off by us on one TV and turns user
 * intents into single-package changes on that TV. Each load() groups those packages under the
 * profile's groups, putting any left over into an "other" group. On the custom level, load() also
 * lists every Ask-group app in the latest snapshot with its own switch. change() runs each write
 * through TvWriter while marking the package busy, then reloads and emits one snackbar effect.
 * reduce only merges state, and handle starts all side work.
 */
package tv.garverio.core.flows

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.garverio.core.model.GroupDefault
import tv.garverio.core.model.Level
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.planner.PlanRequest
import tv.garverio.core.model.TvId

/**
 * Everything we have switched off on one TV. Each app can be put back or switched off again
 * from here.
 */
class SwitchedOffMachine(
    private val deps: ManageDeps,
    scope: CoroutineScope,
    private val tvId: TvId,
) : Machine<SwitchedOffState, SwitchedOffIntent, ManageEffect>(SwitchedOffState(), scope) {

    private val writer = TvWriter(deps)

    /** The loaded profile's groups, kept so [keptOn] can check against them. */
    private var profileGroups: List<tv.garverio.core.model.PackageGroup> = emptyList()

    /**
     * Whether `pkg` is kept on: updates are allowed and the profile counts it as an updater.
     * Putting back is fine; switching it off is not.
     */
    private fun keptOn(pkg: PackageName): Boolean =
        !deps.store.updatesOff && tv.garverio.core.spec.ProfileCategory.isUpdater(pkg, profileGroups)

    /**
     * Until this first load sends Loaded, the state is the default SwitchedOffState().
     */
    init {
        scope.launch { load() }
    }

    /**
     * Loaded keeps the current busy value, so a Refresh that finishes during a change does not
     * clear the busy marker.
     */
    override fun reduce(state: SwitchedOffState, event: Any): SwitchedOffState = when (event) {
        is Loaded -> event.s.copy(busy = state.busy)
        is BusyOn -> state.copy(busy = event.pkg)
        else -> state
    }

    override fun handle(event: Any, before: SwitchedOffState, after: SwitchedOffState) {
        // While a change is running, every intent except Refresh is dropped, so only one write
        // runs at a time.
        if (after.busy != null && event is SwitchedOffIntent && event != SwitchedOffIntent.Refresh) return
        // PutBack offers undo only when the package is not kept on, since Undo would refuse to
        // switch a kept-on package off again.
        when (event) {
            is SwitchedOffIntent.PutBack -> change(event.pkg, PlanRequest.PutBack(event.pkg), SnackKind.PUT_BACK, !keptOn(event.pkg))
            is SwitchedOffIntent.Undo -> if (!keptOn(event.pkg)) change(event.pkg, PlanRequest.SwitchOff(setOf(event.pkg)), SnackKind.SWITCHED_OFF, false)
            is SwitchedOffIntent.SetOff ->
                if (event.off) {
                    // Switching off a kept-on package is ignored without any effect.
                    if (!keptOn(event.pkg)) change(event.pkg, PlanRequest.SwitchOff(setOf(event.pkg)), SnackKind.SWITCHED_OFF, false)
                } else {
                    change(event.pkg, PlanRequest.PutBack(event.pkg), SnackKind.PUT_BACK, false)
                }
            SwitchedOffIntent.Refresh -> scope.launch { load() }
        }
    }

    /**
     * The order is: mark busy, write, clear busy, reload, then emit the snackbar. This way the
     * snackbar follows a list that already shows the new state.
     */
    private fun change(pkg: PackageName, request: PlanRequest, kind: SnackKind, undo: Boolean) {
        scope.launch {
            send(BusyOn(pkg))
            val r = writer.write(tvId, request)
            send(BusyOn(null))
            load()
            if (r is WriteResult.Done) {
                // If the disable step for this package was skipped, the app stayed on; say why
                // instead of reporting it switched off.
                val blocked = kind == SnackKind.SWITCHED_OFF &&
                    r.finished.skipped.any { step -> (step.op as? Op.Disable)?.pkg == pkg }
                if (blocked) {
                    // A skipped disable step gets an explanation without undo. KEPT_TV_INPUT is
                    // used when the ledger lists kept TV inputs for the plan, and KEPT_ON
                    // otherwise.
                    val note = if (deps.ledger.keptTvInputs(r.plan.id).isNotEmpty()) {
                        ManageEffect.Snackbar(SnackKind.KEPT_TV_INPUT, deps.nameOf(pkg), false)
                    } else {
                        ManageEffect.Snackbar(SnackKind.KEPT_ON, deps.nameOf(pkg), false)
                    }
                    effect(note)
                } else {
                    effect(ManageEffect.Snackbar(kind, deps.nameOf(pkg), undo = undo, pkg = pkg))
                }
            } else if (r != WriteResult.GateCancelled && r != WriteResult.NoTv &&
                r !is WriteResult.Paused
            ) {
                // GateCancelled, NoTv and Paused give no snackbar, while any other result that is
                // not Done reports FAILED.
                effect(ManageEffect.Snackbar(SnackKind.FAILED, deps.nameOf(pkg), false))
            }
        }
    }

    private suspend fun load() {
        // For an unknown TV, nothing is sent and the state stays as it was.
        val tv = deps.tv(tvId) ?: return
        val ours = deps.ledger.switchedOffByUs(tvId)
        val profile = deps.profileOf(tv)
        val current = deps.snapshots.latest(tvId)?.packages ?: emptyMap()
        // keptOn reads this field, so its answers follow the most recently loaded profile.
        profileGroups = profile?.groups ?: emptyList()

        val placed = HashSet<PackageName>()
        val groups = profileGroups.mapNotNull { g ->
            val rows = g.packages.map { it.name }.filter { it in ours }.map {
                placed += it
                loadRow(current, it, switchedOff = true)
            }
            // Groups with no switched-off packages are dropped.
            rows.ifEmpty { null }?.let { OffGroup(g.id, g.title, it) }
        }.toMutableList()
        // For example, if ours is {a, b, c} and the profile groups list only a and b, then c alone
        // goes into "other", with an empty title.
        val leftover = ours.filter { it !in placed }.map { loadRow(current, it, switchedOff = true) }
        if (leftover.isNotEmpty()) groups += OffGroup("other", "", leftover)

        // On the custom level, apps in Ask groups get a switch each, whether they are off yet or not.
        val ask: List<OffGroup> = if (tv.level == Level.CUSTOM) {
            profileGroups.filter { it.default == GroupDefault.ASK }.mapNotNull { g ->
                // Only what the latest snapshot lists, and nothing the profile keeps on.
                val rows = g.packages.map { it.name }.filter { it in current && !keptOn(it) }
                    .map { loadRow(current, it, switchedOff = it in ours) }
                rows.ifEmpty { null }?.let { OffGroup(g.id, g.title, it) }
            }
        } else {
            emptyList()
        }

        send(
            Loaded(
                SwitchedOffState(
                    tvName = tv.nickname,
                    level = tv.level,
                    groups = groups,
                    askGroups = ask,
                    busy = null,
                    loading = false,
                    count = ours.size,
                ),
            ),
        )
    }

    private fun loadRow(
        current: Map<PackageName, tv.garverio.core.model.PackageState>,
        p: PackageName,
        switchedOff: Boolean,
    ): OffRow {
        val ps = current[p]
        val facts = deps.facts.lookup(p)
        // The snapshot label, when present, is passed to nameOf, and the description is null when
        // facts has no entry.
        return OffRow(p, deps.nameOf(p, ps?.label), facts?.description, off = switchedOff)
    }

    /**
     * These events are internal, are only merged by reduce, and fall through handle untouched.
     */
    private data class BusyOn(val pkg: PackageName?)
    private data class Loaded(val s: SwitchedOffState)

}
