/*
 * Lets the user pick a connected TV, see a summary of what a restore would undo, and then run a
 * restore or export a restore bundle to a file they choose. onCreate builds the whole view tree in
 * code and then calls refresh, which loads a summary off the main thread and sets which buttons
 * are enabled. confirm shows a dialog, then runs the restore on graph.scope while the activity's
 * own scope waits for it and reports progress and the outcome. The working flag and the
 * summaryGeneration counter are shared across these paths so that late summary results never
 * overwrite a newer selection or a running restore.
 */
package tv.garverio.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.garverio.core.model.TvId

class RestoreActivity : Activity() {
    /**
     * This is a getter, so the graph is looked up on every access, and the cast assumes the
     * Application class is CytApplication.
     */
    private val graph get() = (application as CytApplication).graph
    /**
     * SupervisorJob keeps one failed child from cancelling the others; all children run on the
     * main thread and are cancelled together in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var body: LinearLayout
    private lateinit var choices: Spinner
    private lateinit var last: Button
    private lateinit var baseline: Button
    private lateinit var resume: Button
    private lateinit var export: Button
    private lateinit var status: TextView
    /**
     * True from the moment a restore is confirmed until its result has been awaited; while it is
     * set, confirm and export do nothing and summary results are discarded.
     */
    private var working = false
    private var refreshSummary: (() -> Unit)? = null
    /**
     * The TV chosen for export is held across the document picker round trip and saved in the
     * instance state, because the activity may be recreated before the result arrives.
     */
    private var exportTvId: TvId? = null
    /**
     * Snapshot of TV ids taken in onCreate in the same order as the spinner entries, so spinner
     * position i maps to displayedTvIds[i].
     */
    private var displayedTvIds: List<TvId> = emptyList()
    /**
     * Each refresh increments this counter, and a summary load applies its result only if the
     * counter still equals the value it captured.
     */
    private var summaryGeneration = 0

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        fun t(value: String, size: Float = 15f) = TextView(this).apply {
            text = value
            textSize = size
            setTextColor(StudioStyle.ink)
            setPadding(0, 12, 0, 12)
        }
        fun b(value: String, click: () -> Unit) = Button(this).apply {
            text = value
            StudioStyle.button(this)
            setOnClickListener { click() }
        }
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val density = resources.displayMetrics.density
            // The 24 is scaled by the screen density; for example, density 2.0 gives 48 pixels of
            // padding on each side.
            setPadding((24 * density).toInt(), (24 * density).toInt(), (24 * density).toInt(), (24 * density).toInt())
            setBackgroundColor(StudioStyle.background)
        }
        body.addView(b(restoreCopy("back")) { finish() })
        body.addView(t(restoreCopy("title"), 28f).also(StudioStyle::title))
        body.addView(t(restoreCopy("intro")))
        body.addView(t(restoreCopy("coverage"), 13f))

        val tvs = graph.tvs.tvs.value
        // A saved id that the TvId constructor rejects becomes null instead of throwing during
        // recreation.
        exportTvId = state?.getString("exportTvId")?.let { runCatching { TvId(it) }.getOrNull() }
        displayedTvIds = tvs.map { it.id }
        choices = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@RestoreActivity,
                android.R.layout.simple_spinner_dropdown_item,
                tvs.map { "${it.nickname} · ${it.facts.model}" }
            )
            // Preselects the TV named in the launching intent; an unknown id gives index -1, which
            // takeIf filters out, so the first entry stays selected.
            intent.getStringExtra("tvId")
                ?.let { selected -> tvs.indexOfFirst { it.id.value == selected } }
                ?.takeIf { it >= 0 }
                ?.let(::setSelection)
        }
        body.addView(choices)
        // With no TVs, the status asks the user to connect and every action button below starts
        // disabled.
        status = t(if (tvs.isEmpty()) restoreCopy("connect") else "")
        body.addView(status)
        last = b(restoreCopy("last")) { confirm(RestoreMode.LAST) }
        body.addView(last)
        body.addView(t(restoreCopy("last_body"), 13f))
        baseline = b(restoreCopy("baseline")) { confirm(RestoreMode.BASELINE) }
        body.addView(baseline)
        body.addView(t(restoreCopy("baseline_body"), 13f))
        // Resume passes the baseline mode; confirm detects the pending state itself and shows
        // resume wording in the dialog.
        resume = b(restoreCopy("resume")) {
            confirm(RestoreMode.BASELINE)
        }.apply { visibility = View.GONE; isEnabled = tvs.isNotEmpty() }
        body.addView(resume)
        export = b(existingRestoreCopy("restore_row_save")) {
            if (!working) selectedTvId()?.let { selected ->
                exportTvId = selected
                // 5008 is the request code that onActivityResult matches to write the bundle once
                // the user has chosen a file.
                startActivityForResult(
                    Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "application/zip"
                        putExtra(Intent.EXTRA_TITLE, "cleanyourtv-restore.zip")
                    }, 5008
                )
            }
        }.apply { isEnabled = tvs.isNotEmpty() }
        body.addView(export)
        listOf(last, baseline).forEach { it.isEnabled = tvs.isNotEmpty() }
        setContentView(ScrollView(this).apply {
            isFillViewport = true
            addView(body)
        })
        refreshSummary = { refresh() }
        // Each selection change reloads the summary, and the generation counter makes any earlier
        // load that finishes later harmless.
        choices.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, i: Int, id: Long) = refresh()
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) = Unit
        }
        refresh()
    }

    private fun refresh() {
        // The counter is bumped before the early return, so losing the selection still invalidates
        // any load in flight.
        val generation = ++summaryGeneration
        val selected = selectedTvId() ?: return
        val tv = graph.tvs.tvs.value.firstOrNull { it.id == selected }
        val session = graph.access.live(selected)
        // A missing TV entry or a missing live session leaves nothing to restore, so the actions
        // are disabled at once without loading a summary.
        if (tv == null || session == null) {
            status.text = restoreCopy("connect")
            listOf(last, baseline).forEach { it.isEnabled = false }
            resume.isEnabled = false
            return
        }
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    RestoreCoordinator(this@RestoreActivity).summary(session)
                }
            }.onSuccess { summary ->
                // Drop summaries that are stale or belong to a TV that is no longer selected.
                if (working || generation != summaryGeneration || selectedTvId() != selected) return@onSuccess
                status.text = summary.explanation
                // For example, changes 3 with lastAvailable true and pending false enables this
                // button; the same summary with pending true disables both restore buttons and
                // shows resume instead.
                last.isEnabled = summary.changes > 0 && summary.lastAvailable && !summary.pending
                baseline.isEnabled = summary.changes > 0 && summary.baselineAvailable && !summary.pending
                resume.visibility = if (summary.pending) View.VISIBLE else View.GONE
                resume.isEnabled = summary.pending
            }.onFailure {
                // Failures from stale loads are dropped the same way as stale summaries.
                if (working || generation != summaryGeneration || selectedTvId() != selected) return@onFailure
                status.text = it.message ?: restoreCopy("failed")
                listOf(last, baseline).forEach { it.isEnabled = false }
                resume.isEnabled = false
            }
        }
    }

    private fun confirm(mode: RestoreMode) {
        if (working) return
        val selected = selectedTvId()
        val tv = selected?.let { id -> graph.tvs.tvs.value.firstOrNull { it.id == id } }
        val session = if (tv != null) selected?.let(graph.access::live) else null
        if (tv == null || session == null) {
            status.text = restoreCopy("connect")
            return
        }
        // When a restore is already pending for this TV, the dialog uses resume wording regardless
        // of mode, though mode is still handed to restore.
        val pending = RestoreCoordinator.pending(this, tv.id)
        AlertDialog.Builder(this)
            .setTitle(restoreCopy(if (pending) "resume" else if (mode == RestoreMode.LAST) "last" else "baseline"))
            .setMessage(
                restoreCopy(if (pending) "resume_body" else if (mode == RestoreMode.LAST) "last_body" else "baseline_body") +
                    "\n\n" + restoreCopy("coverage")
            )
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(restoreCopy("confirm")) { _, _ ->
                working = true
                // Every control is disabled before the job starts, so the selection cannot change
                // under the running restore.
                status.text = restoreCopy("working")
                choices.isEnabled = false
                last.isEnabled = false
                baseline.isEnabled = false
                resume.isEnabled = false
                export.isEnabled = false
                // The job starts in graph.scope rather than the activity scope, so cancelling
                // scope in onDestroy stops only the waiting coroutine below, not the restore job
                // itself.
                val result = graph.scope.async(Dispatchers.IO) {
                    RestoreCoordinator(this@RestoreActivity).restore(session, mode) { index, total ->
                        runOnUiThread {
                            // Progress callbacks run on the IO dispatcher, so they are posted to
                            // the UI thread and skipped once the activity is destroyed; the result
                            // reads, for example, "working  2 / 5".
                            if (!isDestroyed) status.text = "${restoreCopy("working")}  $index / $total"
                        }
                    }
                }
                scope.launch {
                    // runCatching turns a restore exception into a failure result, and also resets
                    // the controls on both outcomes before the status text is chosen.
                    runCatching { result.await() }.also {
                        working = false
                        choices.isEnabled = true
                        export.isEnabled = selectedTvId() != null
                        // The restore buttons are not re-enabled here; refresh decides their state
                        // from a fresh summary.
                        refreshSummary?.invoke()
                    }.onSuccess { status.text = restoreCopy("done") }
                        .onFailure { status.text = it.message ?: restoreCopy("failed") }
                }
            }.show()
    }

    /**
     * Returns null when the spinner has no selection (position -1) or the list is empty.
     */
    private fun selectedTvId(): TvId? = displayedTvIds.getOrNull(choices.selectedItemPosition)

    private fun existingRestoreCopy(name: String): String {
        // Looks up the string resource by name at runtime and returns an empty string when no such
        // resource exists.
        val id = resources.getIdentifier(name, "string", packageName)
        return if (id != 0) getString(id) else ""
    }

    /**
     * Keys get a prefix; for example, "last" becomes "cyt_restore_last".
     */
    private fun restoreCopy(key: String): String = RestoreCopy.of(this, "cyt_restore_$key")

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only on create, so the gate is handed this instance again
        // each time it returns to the foreground.
        graph.credentialGate.attach(this)
    }

    @Deprecated("The system credential screen requires the activity result on Android 9")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        if (request == 4207) {
            // Request 4207 forwards only whether the credential screen returned RESULT_OK.
            graph.credentialGate.onConfirmCredentialResult(result == RESULT_OK)
        }
        if (request == 5008 && result == RESULT_OK) {
            // Without a remembered TV or a returned document URI, the export is dropped without a
            // message.
            val selected = exportTvId ?: return
            val output = data?.data ?: return
            scope.launch {
                val saved = runCatching {
                    withContext(Dispatchers.IO) {
                        // A null stream from the resolver yields false, and getOrDefault turns any
                        // exception into false, so both cases show the failure message.
                        contentResolver.openOutputStream(output)?.use { stream ->
                            graph.restorePoint(graph.scope, selected).writeBundle(stream)
                        } ?: false
                    }
                }.getOrDefault(false)
                status.text = existingRestoreCopy(if (saved) "restore_export_saved" else "restore_export_failed")
            }
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        // The id is written before super so that it is part of the bundle the system keeps.
        exportTvId?.let { out.putString("exportTvId", it.value) }
        super.onSaveInstanceState(out)
    }

    override fun onDestroy() {
        // Cancels pending summary loads and the restore awaiter, so no UI updates from this scope
        // run after destruction.
        scope.cancel()
        super.onDestroy()
    }
}
