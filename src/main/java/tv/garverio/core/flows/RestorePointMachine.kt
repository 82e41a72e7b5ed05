/*
 * Runs the restore-point screen as a reducer plus an effect handler. reduce maps intents and
 * private internal events to new state, while handle launches coroutines for previews, writes and
 * exports based on the state before the event. Those coroutines report back by sending Loaded,
 * Phase and Exporting events, which pass through reduce again. Undo needs a preview and then
 * Confirm before PutEverythingBack acts. Saving a copy asks the host to create a document, and
 * writeBundle then streams the bundle into it.
 */
package tv.garverio.core.flows

import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.garverio.core.model.Op
import tv.garverio.core.model.Platform
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.PlanRequest

/** State machine for the restore-point screen: undo-everything with a preview, save-a-copy,
 *  preparing for a factory reset, starting a new clean, and exporting the restore bundle. */
class RestorePointMachine(
    private val d: ManageDeps,
    scope: CoroutineScope,
    private val tvId: TvId,
) : Machine<RestorePointState, RestorePointIntent, ManageEffect>(RestorePointState(), scope) {

    private val writer = TvWriter(d)

    init {
        // Loading starts on construction, so the first states the screen sees come before the TV
        // name and snapshot times arrive.
        scope.launch { load() }
    }

    override fun reduce(state: RestorePointState, event: Any): RestorePointState = when (event) {
        is Loaded -> state.copy(
            tvName = event.name,
            baselineAtMs = event.baseline,
            latestAtMs = event.latest,
            googleTv = event.google,
        )
        is Phase -> state.copy(phase = event.p)
        is Exporting -> state.copy(exporting = event.on)
        // Previewing is transient: handle launches preview, which replaces it with Preview or
        // Failed.
        RestorePointIntent.PreviewUndo -> state.copy(phase = RestorePhase.Previewing)
        RestorePointIntent.Confirm -> {
            // Confirm only arms a shown Preview and leaves every other phase unchanged, so
            // PutEverythingBack cannot act without a preview on screen.
            val it = state.phase as? RestorePhase.Preview
            if (it != null) state.copy(phase = it.copy(confirming = true)) else state
        }
        RestorePointIntent.Cancel -> state.copy(phase = RestorePhase.Idle)
        else -> state
    }

    /**
     * Decisions read before, the state prior to reduce, so PutEverythingBack checks the confirming
     * flag set by an earlier Confirm.
     */
    override fun handle(event: Any, before: RestorePointState, after: RestorePointState) {
        when (event) {
            RestorePointIntent.PreviewUndo -> scope.launch { preview(removeLauncher = false) }
            is RestorePointIntent.RemoveLauncher -> if (before.phase is RestorePhase.Preview) scope.launch { preview(event.remove) }
            RestorePointIntent.PutEverythingBack -> (before.phase as? RestorePhase.Preview)
                ?.takeIf { it.confirming }?.let { scope.launch { undoEverything(it.preview) } }
            // Ignored while an export runs, so no second document request is raised.
            RestorePointIntent.SaveCopy -> if (!before.exporting) {
                val tv = d.tv(tvId) ?: return
                val date = SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(Date(d.clock.nowMs()))
                // Each run of non-alphanumerics becomes one hyphen, then edge hyphens are trimmed
                // and the text lowercased: "QN-65 Q80A" becomes "qn-65-q80a".
                val slug = tv.facts.model.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-').lowercase(Locale.ROOT)
                // Only the file name is chosen here; the bytes are written later through
                // writeBundle.
                effect(ManageEffect.CreateDocument("cleanyourtv-restore-$slug-$date.zip"))
            }
            RestorePointIntent.BeforeFactoryReset -> scope.launch { factoryReset() }
            RestorePointIntent.CleanAgain -> effect(ManageEffect.Navigate("setup/${tvId.value}"))
            else -> Unit
        }
    }

    private suspend fun load() {
        val tv = d.tv(tvId) ?: return
        val profile = d.profileOf(tv)
        send(Loaded(tv.nickname, d.snapshots.baseline(tvId)?.takenAtMs, d.snapshots.latest(tvId)?.takenAtMs, profile?.platform == Platform.GOOGLE_TV))
    }

    private suspend fun preview(removeLauncher: Boolean) {
        val changes = d.ledger.changes(tvId)
        // The ledger is read fresh so the preview covers every recorded change; a null plan ends
        // in Failed.
        val plan = writer.preview(tvId, PlanRequest.UndoEverything(changes, removeLauncher))
        if (plan == null) {
            send(Phase(RestorePhase.Failed))
            return
        }
        val profile = d.tv(tvId)?.let { d.profileOf(it) }
        // Only the first stock launcher is named in the preview, or none when the profile lists
        // none.
        val stock = profile?.stockLaunchers?.firstOrNull()?.pkg
        // wizardBack is true only when some step enables exactly this setup package.
        val wraith = profile?.setupWraith
        send(
            Phase(
                RestorePhase.Preview(
                    UndoPreview(
                        plan = plan,
                        thingsBack = plan.steps.count { it.op is Op.Enable || it.op is Op.DefaultState },
                        stockName = stock?.let { d.nameOf(it) },
                        wizardBack = wraith != null && plan.steps.any { it.op.let { op -> op is Op.Enable && op.pkg == wraith } },
                        removeLauncher = removeLauncher,
                    ),
                    confirming = false,
                ),
            ),
        )
    }

    private suspend fun undoEverything(preview: UndoPreview) {
        send(Phase(RestorePhase.Working("undo", 0, emptyList())))
        // The plan is rebuilt from the current ledger with the previewed launcher choice, not
        // copied from preview.plan.
        val changes = d.ledger.changes(tvId)
        val result = writer.write(tvId, PlanRequest.UndoEverything(changes, preview.removeLauncher)) { b ->
            if (b is Busy.Working) send(Phase(RestorePhase.Working("undo", b.percent, b.lines)))
        }
        when (result) {
            is WriteResult.Done -> {
                // The stored launcher is cleared only when the user chose to remove it.
                d.tv(tvId)?.let { d.tvs.upsert(it.copy(launcher = if (preview.removeLauncher) null else it.launcher)) }
                // Falls back to the current time when no baseline snapshot exists.
                val baselineAt = d.snapshots.baseline(tvId)?.takenAtMs ?: d.clock.nowMs()
                send(Phase(RestorePhase.Finished("undo", baselineAt)))
                effect(ManageEffect.HapticDouble)
            }
            is WriteResult.Paused, is WriteResult.GateCancelled, is WriteResult.NoTv -> send(Phase(RestorePhase.Preview(preview, confirming = false)))
            else -> send(Phase(RestorePhase.Failed))
        }
        // Reloads name and snapshot times whatever the outcome.
        load()
    }

    private suspend fun factoryReset() {
        send(Phase(RestorePhase.Working("factory", 0, emptyList())))
        val result = writer.write(tvId, PlanRequest.BeforeFactoryReset) { b ->
            if (b is Busy.Working) send(Phase(RestorePhase.Working("factory", b.percent, b.lines)))
        }
        send(
            Phase(
                when (result) {
                    // Success ends in a finished phase, not an error.
                    is WriteResult.Done -> RestorePhase.Finished("factory", d.clock.nowMs())
                    // Cancelled at the gate, no TV or paused: back to idle.
                    is WriteResult.GateCancelled, is WriteResult.NoTv, is WriteResult.Paused -> RestorePhase.Idle
                    else -> RestorePhase.Failed
                },
            ),
        )
    }

    /** Writes the restore-point bundle to [sink], using the latest snapshot when there is no baseline.
     *  Returns whether it succeeded; the exporting flag is set while it runs. */
    suspend fun writeBundle(sink: OutputStream): Boolean {
        // A missing TV returns false without touching the exporting flag or showing a snackbar.
        val tv = d.tv(tvId) ?: return false
        send(Exporting(true))
        // runCatching turns any failure, including the absence of any snapshot, into false, but
        // cancellation is rethrown so the coroutine still stops.
        val ok = runCatching {
            // Prefers the baseline snapshot and uses the latest only when no baseline exists.
            val snap = d.snapshots.baseline(tvId) ?: d.snapshots.latest(tvId) ?: error("no restore point yet")
            d.bundleWriter.write(tv, snap, d.ledger.changes(tvId), null, null, sink)
        }.onFailure { if (it is CancellationException) throw it }.isSuccess
        send(Exporting(false))
        effect(ManageEffect.Snackbar(if (ok) SnackKind.EXPORT_SAVED else SnackKind.EXPORT_FAILED, "", false))
        return ok
    }

    /**
     * Internal events are private, so only this machine's own coroutines can produce them.
     */
    private data class Loaded(val name: String, val baseline: Long?, val latest: Long?, val google: Boolean)
    private data class Phase(val p: RestorePhase)
    private data class Exporting(val on: Boolean)
}
