/*
 * Runs the home-screen controls of one TV. At start it loads the TV record, latest snapshot and
 * saved home choice into state, then checks whether the TV's config has drifted from the last
 * pushed look. The private events Loaded, BusyNow, Preview, UpdatePreview and Drift are folded in
 * by reduce. User intents go to handle, which launches coroutines that preview or write plans
 * through one shared TvWriter and mostly reload afterwards. Intents are ignored while a write is
 * busy, and dock, theme and restore intents are ignored while notOnTv is set.
 */
package tv.garverio.core.flows

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.garverio.core.engine.RunStatus
import tv.garverio.core.model.Component
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PackageState
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.Tv
import tv.garverio.core.planner.FireOs
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.PlanRequest
import tv.garverio.core.spec.DockLayers
import tv.garverio.core.spec.Theme
import tv.garverio.core.model.TvId

/**
 * The home screen of one TV: dock and theme, the stock home, the launcher
 * update, the drift check, and why a TV is not ready for them.
 */
class HomeScreenMachine(
    private val d: ManageDeps,
    scope: CoroutineScope,
    private val tvId: TvId,
) : Machine<HomeScreenState, HomeScreenIntent, ManageEffect>(
        HomeScreenState(
            themes = d.themes.bundled().map { ThemeOption(it.id, it.name, it.description) },
        ),
        scope,
    ) {
    private val writer = TvWriter(d)
    // Set after an update completes or a preview finds nothing to do, and never cleared. From then
    // on updateTo returns null, so the update offer stays hidden for the rest of this machine's
    // life.
    private var updated = false

    init {
        // Both calls run in order in one coroutine, so the first drift check starts only after the
        // first load has finished.
        scope.launch {
            load()
            checkDrift()
        }
    }

    // Loaded replaces the whole state but carries over drift, both previews and busy. A reload in
    // the middle of a write or preview therefore keeps them.
    override fun reduce(state: HomeScreenState, event: Any): HomeScreenState = when (event) {
        is Loaded -> event.s.copy(
            drift = state.drift,
            stockPreview = state.stockPreview,
            busy = state.busy,
            updatePreview = state.updatePreview,
        )
        is BusyNow -> state.copy(busy = event.busy)
        is Preview -> state.copy(stockPreview = event.plan)
        is UpdatePreview -> state.copy(updatePreview = event.plan)
        is Drift -> state.copy(drift = event.drift)
        // Cancelling clears both the stock preview and the update preview at once.
        HomeScreenIntent.CancelPreview -> state.copy(stockPreview = null, updatePreview = null)
        else -> state
    }

    override fun handle(event: Any, before: HomeScreenState, after: HomeScreenState) {
        // The busy check reads the state before the event, so any intent that arrives during a
        // write is dropped here.
        if (before.busy != null && event is HomeScreenIntent) return
        if (after.notOnTv != null &&
            (event is HomeScreenIntent.SetDock || event is HomeScreenIntent.SetTheme ||
                event == HomeScreenIntent.RestoreMine)
        ) return

        when (event) {
            is HomeScreenIntent.SetDock -> scope.launch { apply(event.dock, after.themeId) }
            is HomeScreenIntent.SetTheme -> scope.launch {
                // A theme change keeps the saved dock and falls back to the packages shown in the
                // current dock only when nothing is saved.
                val dock = savedDock() ?: after.dock.map { it.pkg }
                apply(dock, event.id)
            }
            HomeScreenIntent.RestoreMine -> scope.launch {
                val dock = savedDock() ?: after.dock.map { it.pkg }
                apply(dock, after.themeId)
            }
            // When the profile lists no stock launcher, this intent and UseStock do nothing.
            HomeScreenIntent.PreviewStock -> after.stock?.let { stock ->
                scope.launch {
                    send(
                        Preview(writer.preview(tvId, PlanRequest.UseStockHome(stock))),
                    )
                }
            }
            HomeScreenIntent.UseStock -> after.stock?.let { stock -> scope.launch { useStock(stock) } }
            HomeScreenIntent.PreviewUpdate -> scope.launch { previewUpdate() }
            HomeScreenIntent.UpdateHomeScreen -> scope.launch { update() }
            // Navigation happens only when notOnTv allows it, so these intents are ignored on a TV
            // that has our launcher.
            HomeScreenIntent.RunSetupAgain ->
                if (after.notOnTv?.setupAgain == true) {
                    effect(ManageEffect.Navigate("setup/${tvId.value}"))
                }
            HomeScreenIntent.HelpAddTv ->
                if (after.notOnTv?.helpAddTv == true) {
                    effect(ManageEffect.Navigate("report/tv/${tvId.value}"))
                }
            else -> Unit
        }
    }

    private suspend fun load() {
        // An unknown TV leaves the state as it was and sends no Loaded.
        val tv = d.tv(tvId) ?: return
        val profile = d.profileOf(tv)
        val snap: Snapshot? = d.snapshots.latest(tvId)
        val packages = snap?.packages ?: emptyMap()
        val choice = d.homePrefs.load(tvId)
        // Dock candidates come only from a snapshot, so with no snapshot the app list is empty.
        val candidates: Set<PackageName> = snap
            ?.let { DockCandidates.of(it, null, profile, d.facts) }
            ?: emptySet()
        val dockChoices: List<AppChoice> = candidates
            .map { pkg -> AppChoice(pkg, d.nameOf(pkg, packages[pkg]?.label)) }
            .sortedBy { it.name }
        val theme: Theme? = theme(choice?.themeId)
        // The number of dock columns comes from the saved theme's doc, or from the default that
        // columnsOf picks when no theme is saved.
        val columns: Int = DockLayers.columnsOf(theme?.doc)
        // Whether a package can be shown in the dock on this TV.
        val shown: (PackageName) -> Boolean = { pkg -> snap == null || packages.containsKey(pkg) }
        // With no snapshot every saved package passes the shown check; with one, packages missing
        // from the TV are dropped while decoding.
        val dock: List<AppChoice> = DockLayers.decode(choice?.dock ?: emptyList(), shown, columns)
            .map { pkg -> AppChoice(pkg, d.nameOf(pkg, packages[pkg]?.label)) }
        // Themes are copied from the current state because Loaded replaces every field that reduce
        // does not carry over.
        send(
            Loaded(
                HomeScreenState(
                    tvName = tv.nickname,
                    dock = dock,
                    apps = dockChoices,
                    themeId = choice?.themeId,
                    themes = state.value.themes,
                    stock = profile?.stockLaunchers?.firstOrNull(),
                    homeScreenOurs = tv.launcher != null,
                    columns = columns,
                    updateTo = updateTo(tv, packages),
                    tvSideSettings =
                        (packages[Launcher.pkg]?.versionCode ?: 0L) >=
                            FIRST_WITH_TV_SETTINGS,
                    notOnTv = notOnTv(tv, snap),
                ),
            ),
        )
    }

    /**
     * Why our launcher is not on this TV, or null when it is there or the
     * snapshot can't tell.
     */
    private suspend fun notOnTv(tv: Tv, snap: Snapshot?): NotOnTv? {
        // The stored launcher record or the launcher package in the snapshot is enough to show no
        // card. With no snapshot nothing is known, so the result is also null.
        if (tv.launcher != null) return null
        if (snap == null || snap.packages.containsKey(Launcher.pkg)) return null
        // A failed load, or a block name that matches no HomeBlock, becomes a null block.
        // Cancellation is rethrown so the coroutine still stops.
        val block = try {
            d.homeDecisions.load(tvId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }?.block?.let { name -> HomeBlock.entries.firstOrNull { it.name == name } }
        val unnamed = tv.profileId == null
        // Running setup again helps when nothing blocked the home, or when a
        // named TV was blocked by a home change or Wi-Fi.
        val setupAgain = when (block) {
            // For example, HOME_CHANGED offers setup again on a TV with a profile, but not on an
            // unnamed one.
            null, HomeBlock.NONE, HomeBlock.WIZARD_WIFI_UNKNOWN -> true
            HomeBlock.HOME_CHANGED, HomeBlock.WIZARD_WIFI -> !unnamed
            else -> false
        }
        // Blocks that a listed profile for this TV could resolve.
        val needsProfile = block == HomeBlock.UNKNOWN_HOME || block == HomeBlock.WIZARD_STAYS_ON ||
            (block == HomeBlock.WIZARD_WIFI && unnamed)
        return NotOnTv(
            reason = block,
            brand = LogCodes.clean(snap.facts.brand, 40).ifEmpty { tv.nickname },
            fireTv = block == HomeBlock.TV_REFUSES && FireOs.isFireOs(snap.facts, snap),
            unlisted = unnamed,
            setupAgain = setupAgain,
            helpAddTv = needsProfile && unnamed,
        )
    }

    /** The pinned launcher's version name, while updating is possible:
     *  installed, same signer, older by code. */
    private fun updateTo(tv: Tv, packages: Map<PackageName, PackageState>): String? {
        if (updated) return null
        val pin = runCatching { d.launcherPin.bundled() }.getOrNull() ?: return null
        val installed = packages[pin.pkg] ?: return null
        // The signer from the snapshot is used first and the stored launcher's signer second. For
        // example, installed code 3 and pinned code 4 with the same signer returns the pin's
        // version name.
        val signer = installed.signer ?: tv.launcher?.signer ?: return null
        if (signer == pin.signer && installed.versionCode < pin.versionCode) {
            return pin.versionName
        }
        return null
    }

    /** Shows the launcher update's steps; with nothing to do, reports and reloads. */
    private suspend fun previewUpdate() {
        val artifact = try {
            d.launcherPin.bundled()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: return
        val plan = writer.preview(tvId, PlanRequest.UpdateLauncher(artifact), true)
        // A null plan means the preview failed and shows FAILED. An empty plan means the launcher
        // is already current, so updated is set and HOME_UPDATED is shown. Both cases reload so
        // the offer is recomputed.
        if (plan == null || plan.steps.isEmpty()) {
            if (plan != null) updated = true
            effect(
                ManageEffect.Snackbar(
                    if (plan != null) SnackKind.HOME_UPDATED else SnackKind.FAILED,
                    artifact.versionName,
                    false,
                ),
            )
            load()
            return
        }
        send(UpdatePreview(plan))
    }

    private suspend fun update() {
        // Clears the update preview before writing, so the plan sheet closes as the write starts.
        send(UpdatePreview(null))
        val pin = try {
            d.launcherPin.bundled()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        if (pin == null) {
            effect(ManageEffect.Snackbar(SnackKind.FAILED, "", false))
            return
        }
        // The write reports progress through BusyNow, and busy is cleared afterwards whatever the
        // result.
        val r = writer.write(tvId, PlanRequest.UpdateLauncher(pin), true) { send(BusyNow(it)) }
        send(BusyNow(null))
        when {
            // Only a run that reports COMPLETED counts as an update. Other Done statuses fall
            // through to FAILED.
            r is WriteResult.Done && r.finished.status == RunStatus.COMPLETED -> {
                updated = true
                // Record the new launcher version on the stored TV.
                d.tv(tvId)?.let { tv ->
                    tv.launcher?.let {
                        d.tvs.upsert(
                            tv.copy(
                                launcher = it.copy(
                                    versionCode = pin.versionCode,
                                    signer = pin.signer,
                                ),
                            ),
                        )
                    }
                }
                effect(ManageEffect.Snackbar(SnackKind.HOME_UPDATED, pin.versionName, false))
            }
            // A cancelled gate, a missing TV and a pause show no snackbar.
            r is WriteResult.GateCancelled || r is WriteResult.NoTv || r is WriteResult.Paused -> Unit
            else -> effect(ManageEffect.Snackbar(SnackKind.FAILED, "", false))
        }
        // Reloads after every result, so updateTo and tvSideSettings reflect the new state.
        load()
    }

    private suspend fun savedDock(): List<PackageName>? = d.homePrefs.load(tvId)?.dock

    /**
     * Encodes the dock and theme into a look, writes it to the TV and saves
     * the dock that ended up in the look.
     */
    private suspend fun apply(dock: List<PackageName>, themeId: String?) {
        val choice = d.homePrefs.load(tvId)
        // Cards come from the current saved choice and are saved with the new look.
        val cards: Boolean = Cards.current(d, tvId, choice)
        // An encode failure shows FAILED and writes nothing. Cancellation still propagates.
        val look: Look? = try {
            Look.encode(d.encoder, d.blobs, theme(themeId), dock, cards)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        if (look == null) {
            effect(ManageEffect.Snackbar(SnackKind.FAILED, "", false))
            return
        }
        // The saved dock is the one the look actually kept, which can differ from the requested
        // list.
        val kept = look.doc.dockApps ?: emptyList()
        val r = writer.write(
            tvId,
            PlanRequest.ApplyTheme(look.doc, look.config, look.wallpaper),
        ) { send(BusyNow(it)) }
        send(BusyNow(null))
        when {
            r is WriteResult.Done && r.finished.status == RunStatus.COMPLETED -> {
                // The digest is remembered and drift is cleared only after a completed write, so a
                // failed write leaves the old choice and drift flag in place.
                d.homePrefs.save(tvId, HomeChoice(kept, themeId, cards))
                rememberPushedLook(d, tvId, look.digest)
                send(Drift(false))
                effect(ManageEffect.Snackbar(SnackKind.HOME_SAVED, "", false))
                load()
            }
            else -> {
                // Reloads before picking the snackbar, so the refusal check reads the notOnTv that
                // was just refreshed.
                load()
                when {
                    // The not-on-TV card already explains a refusal.
                    r is WriteResult.Refused && state.value.notOnTv != null -> Unit
                    r is WriteResult.GateCancelled || r is WriteResult.NoTv || r is WriteResult.Paused -> Unit
                    else -> effect(ManageEffect.Snackbar(SnackKind.FAILED, "", false))
                }
            }
        }
    }

    /**
     * Switches the TV back to its stock home and, on success, forgets our
     * launcher on the stored TV.
     */
    private suspend fun useStock(stock: Component) {
        // Clears the stock preview before writing.
        send(Preview(null))
        val r = writer.write(tvId, PlanRequest.UseStockHome(stock)) { send(BusyNow(it)) }
        send(BusyNow(null))
        // Unlike apply and update, any Done result counts as success here, whatever its run
        // status. Every other result only reloads and shows no snackbar.
        if (r !is WriteResult.Done) return load()
        d.tv(tvId)?.let { d.tvs.upsert(it.copy(launcher = null)) }
        effect(ManageEffect.Snackbar(SnackKind.HOME_SAVED, d.nameOf(stock.pkg), false))
        load()
    }

    /**
     * Whether the TV's config digest differs from the last look pushed; a
     * digest that can't be read counts as no drift.
     */
    private suspend fun checkDrift() {
        // With no TV, no pushed digest or no live session, no Drift event is sent and the drift
        // flag keeps its value.
        val tv = d.tv(tvId) ?: return
        val expected = tv.launcher?.ourOverlayDigest ?: return
        val session = d.access.live(tvId) ?: return
        val actual = try {
            d.configTransport.readDigest(session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        // Drift is true only when a digest was read and it differs. For example, an unreadable
        // digest gives false.
        send(Drift(actual != null && actual != expected))
    }

    // A null id or an id that matches no bundled theme gives no theme.
    private fun theme(id: String?): Theme? =
        id?.let { themeId -> d.themes.bundled().firstOrNull { it.id == themeId } }

    // Internal events that only reduce turns into state changes; handle ignores them.
    private data class Loaded(val s: HomeScreenState)

    private data class BusyNow(val busy: Busy?)

    private data class Preview(val plan: Plan?)

    private data class UpdatePreview(val plan: Plan?)

    private data class Drift(val drift: Boolean)

    companion object {
        /** Oldest launcher version code with TV settings. */
        const val FIRST_WITH_TV_SETTINGS = 5L
    }
}
