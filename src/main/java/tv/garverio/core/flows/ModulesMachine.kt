package tv.garverio.core.flows

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.garverio.core.model.Module
import tv.garverio.core.model.ModuleVersion
import tv.garverio.core.model.PackageState
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.PlanRequest
import tv.garverio.core.registry.FetchResult
import tv.garverio.core.registry.IndexState
import tv.garverio.core.registry.installableIndex
import tv.garverio.core.registry.shownIndex
import tv.garverio.core.trust.installable

/**
 * The add-on modules of one TV: what the verified index offers, what is on the TV, and adding,
 * updating and removing one. Every index state the registry publishes reloads the lists.
 */
class ModulesMachine(
    private val d: ManageDeps,
    scope: CoroutineScope,
    private val tvId: TvId,
) : Machine<ModulesState, ModulesIntent, ManageEffect>(ModulesState(), scope) {

    private val writer = TvWriter(d)

    /** The TV's packages from its latest snapshot, as of the last load. */
    private var packages: Map<tv.garverio.core.model.PackageName, PackageState> = emptyMap()

    private data class Loaded(val s: ModulesState)
    private data class Step(val step: InstallStep?)
    private data class Removing(val id: String?)
    private data class Showing(val id: String?)

    init {
        scope.launch { d.registry.index.collect(ModulesMachineCollector(this@ModulesMachine)) }
    }

    override fun reduce(state: ModulesState, event: Any): ModulesState = when (event) {
        // The screen's own parts survive a reload: query, detail, install, consent and busy ids.
        is Loaded -> event.s.copy(
            query = state.query, detail = state.detail, install = state.install,
            consent = state.consent, removing = state.removing, showing = state.showing,
        )
        is Step -> state.copy(install = event.step)
        is Removing -> state.copy(removing = event.id)
        is Showing -> state.copy(showing = event.id)
        is ModulesIntent.Search -> state.copy(query = event.query)
        ModulesIntent.GoAdd -> state.copy(query = "")
        is ModulesIntent.Open -> module(event.id)?.let { m ->
            version(m)?.let { v -> state.copy(detail = ModuleDetail(m, v, keyDigest12(v.artifact.signer.value), installed(m) != null)) }
        } ?: state
        ModulesIntent.CloseDetail -> state.copy(detail = null)
        ModulesIntent.DismissInstall -> state.copy(install = null)
        is ModulesIntent.Update -> module(event.id)?.let { m -> state.copy(consent = consent(m)) } ?: state
        ModulesIntent.ConfirmUpdate, ModulesIntent.SkipUpdate -> state.copy(consent = null)
        else -> state
    }

    override fun handle(event: Any, before: ModulesState, after: ModulesState) {
        // One change at a time: an install or removal in progress drops the next one.
        val busy = (before.install != null && before.install !is InstallStep.Shown &&
            before.install !is InstallStep.Hidden && before.install !is InstallStep.Failed) || before.removing != null
        when (event) {
            // Opening the add screen asks the registry for a fresh index.
            ModulesIntent.GoAdd -> scope.launch { attempt { d.registry.refresh() } }
            is ModulesIntent.Add -> if (!busy) scope.launch { add(event.id) }
            // An update without new permissions needs no consent and goes straight on.
            is ModulesIntent.Update -> if (!busy && after.consent?.added?.isEmpty() == true) {
                send(ModulesIntent.SkipUpdate)
                scope.launch { add(event.id) }
            }
            ModulesIntent.ConfirmUpdate -> before.consent?.let { c -> if (!busy) scope.launch { add(c.moduleId) } }
            is ModulesIntent.Remove -> if (!busy) scope.launch { remove(event.id) }
            is ModulesIntent.ShowCard -> if (before.showing == null) scope.launch { showCard(event.id) }
            else -> Unit
        }
    }

    private fun module(id: String): Module? = d.registry.module(id)

    /** The version to install: the newest installable one, else the newest listed. */
    private fun version(m: Module): ModuleVersion? =
        d.registry.index.value.shownIndex()?.installable(m) ?: m.versions.maxByOrNull { it.versionCode }

    private fun installed(m: Module): PackageState? = packages[m.pkg]

    /** What an update adds: the permissions the new version states that the one on the TV did not. */
    private fun consent(m: Module): UpdateConsent? {
        val next = version(m) ?: return null
        val now = installed(m)?.versionCode?.let { code -> m.versions.firstOrNull { it.versionCode == code } }
        val added = next.permissions.filter { p -> now == null || p !in now.permissions }
        return UpdateConsent(m.id, m.name, next.versionName, added)
    }

    /** Rebuilds both lists from the index and the TV's latest snapshot. */
    internal suspend fun load() {
        val tv = d.tv(tvId)
        packages = d.snapshots.latest(tvId)?.packages ?: emptyMap()
        val state = d.registry.index.value
        val view = when (state) {
            IndexState.Empty -> IndexView.Loading
            is IndexState.Ready -> IndexView.Ready(state.stale)
            is IndexState.Failed -> IndexView.Failed(state.rejected, state.transport, state.last != null)
        }
        val rows = state.shownIndex()?.modules.orEmpty().map { m ->
            val on = installed(m)
            val next = version(m)
            ModuleRow(
                m.id, m.name, m.oneLine, next?.artifact?.size, m.licence, m.tier, m.accent, on != null, null,
                next?.takeIf { on != null && it.versionCode > on.versionCode }?.versionName,
            )
        }
        val cards = tv != null && Cards.current(d, tvId, d.homePrefs.load(tvId))
        send(Loaded(ModulesState(
            tvName = tv?.nickname.orEmpty(), index = view,
            installed = rows.filter { it.installed }, available = rows.filterNot { it.installed },
            cardsOff = !cards,
        )))
    }

    /** Downloads the module's artifact and installs it on the TV. */
    private suspend fun add(id: String) {
        val m = module(id) ?: return
        send(Step(InstallStep.Checking))
        // Only an index that is current and unexpired may be installed from.
        val v = d.registry.index.value.installableIndex(d.clock.nowMs())?.installable(m)
            ?: return send(Step(InstallStep.Failed(m.name, null)))
        val blob = when (val r = d.fetcher.fetch(v.artifact) { done, total -> send(Step(InstallStep.Downloading(done, total))) }) {
            is FetchResult.Ok -> r.blob
            is FetchResult.Failed -> return send(Step(InstallStep.Failed(m.name, r.failure)))
        }
        val result = writer.write(tvId, PlanRequest.AddModule(m, v, blob)) { b ->
            if (b is Busy.Working) send(Step(InstallStep.Installing(b.percent)))
        }
        if (result !is WriteResult.Done) return send(Step(InstallStep.Failed(m.name, null)))
        // A card the TV does not tell about counts as shown.
        val answer = d.access.live(tvId)?.let { s -> attempt { d.cardDetector.answer(s, m.pkg.value) }.getOrNull() }
        send(Step(if (answer == CardAnswer.HIDDEN) InstallStep.Hidden(m.name) else InstallStep.Shown(m.name)))
        load()
    }

    private suspend fun remove(id: String) {
        val m = module(id) ?: return
        send(Removing(id))
        val result = writer.write(tvId, PlanRequest.RemoveModule(m.pkg))
        send(Removing(null))
        when (result) {
            is WriteResult.Done -> effect(ManageEffect.Snackbar(SnackKind.MODULE_REMOVED, m.name, false))
            WriteResult.GateCancelled, WriteResult.NoTv, is WriteResult.Paused -> Unit
            else -> effect(ManageEffect.Snackbar(SnackKind.FAILED, m.name, false))
        }
        load()
    }

    /** Asks the TV whether the module's card shows. */
    private suspend fun showCard(id: String) {
        val m = module(id) ?: return
        val s = d.access.live(tvId) ?: return
        send(Showing(id))
        val answer = attempt { d.cardDetector.answer(s, m.pkg.value) }.getOrNull()
        send(Showing(null))
        if (answer != null) {
            send(Loaded(state.value.copy(installed = state.value.installed.map { if (it.id == id) it.copy(card = answer) else it })))
        }
    }
}
