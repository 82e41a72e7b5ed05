/*
 * Lists the apps installed on a connected TV, read over a live session, and shows each one as a
 * read-only row with its category, reviewed copy and evidence, plus home, keyboard and screensaver
 * readings. onCreate builds a ListView whose header holds the status line, a refresh button, a
 * details panel and a search field, then calls load(). load() turns the "tvId" extra into a live
 * session, holds it while the inventory is read and classified on the IO dispatcher, and then, on
 * the main thread, stores rows and labels, calls filter() and rebuilds the details panel. filter()
 * derives visible from rows and query, and the adapter reads only visible.
 */
package tv.garverio.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.garverio.core.model.TvId
import tv.garverio.ui.design.PackageCopy
import java.util.concurrent.CancellationException

class TvAppInventoryActivity : Activity() {
    private val graph: AppGraph get() = (application as CytApplication).graph
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Dispatchers.Main lets
     * load() touch views after withContext returns; onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val density get() = resources.displayMetrics.density
    /**
     * Truncates rather than rounds: 20 dp at density 1.33 gives 26.6, which becomes 26 px.
     */
    private fun dp(value: Int) = (value * density).toInt()

    private lateinit var status: TextView
    private lateinit var refresh: Button
    private lateinit var details: LinearLayout
    private lateinit var adapter: BaseAdapter
    /**
     * rows holds the full classified list; visible is the subset that matches query, and it is the
     * only list the adapter reads.
     */
    private var rows: List<TvInventoryPolicy.Row> = emptyList()
    private var visible: List<TvInventoryPolicy.Row> = emptyList()
    /**
     * Package name to snapshot label, used by displayName when a package has no reviewed copy.
     */
    private var labels: Map<String, String> = emptyMap()
    private var query = ""

    /**
     * The context handed to super is the one AppLanguage.wrap returns, so every getString in this
     * activity resolves through it.
     */
    override fun attachBaseContext(base: Context) { super.attachBaseContext(AppLanguage.wrap(base)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this).apply {
            setBackgroundColor(StudioStyle.background)
            divider = null
            setPadding(dp(20), 0, dp(20), dp(20))
            clipToPadding = false
            layoutDirection = resources.configuration.layoutDirection
        }
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(28), 0, dp(12))
        }
        fun text(value: String, size: Float = 15f, muted: Boolean = false) = TextView(this).apply {
            text = value; textSize = size; setTextColor(if (muted) StudioStyle.muted else StudioStyle.ink)
            setPadding(0, dp(7), 0, dp(7))
        }
        header.addView(text(getString(R.string.cyt_native_all_tv_apps), 25f))
        header.addView(text(getString(R.string.cyt_inventory_intro), muted = true))
        header.addView(text(getString(R.string.cyt_inventory_idle_explanation), 14f, true))
        // Starts with the reading text; load() replaces it with a count, an unknown-packages text
        // or the connect prompt.
        status = text(getString(R.string.cyt_native_reading_apps), 16f, true)
        header.addView(status)
        refresh = Button(this).apply {
            setText(R.string.cyt_inventory_refresh)
            StudioStyle.button(this)
            // Taps during a read do nothing, because load() disables this button until its
            // coroutine ends.
            setOnClickListener { load() }
        }
        header.addView(refresh)
        details = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        header.addView(details)
        header.addView(EditText(this).apply {
            hint = getString(R.string.cyt_inventory_search)
            setSingleLine(); setTextColor(StudioStyle.ink); setHintTextColor(StudioStyle.muted)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                    // Each keystroke refilters at once; null text becomes an empty query, which
                    // shows every row.
                    query = value?.toString().orEmpty(); filter()
                }
                override fun afterTextChanged(value: Editable?) = Unit
            })
        })
        // Header and footer are added before list.adapter is set and are not selectable, and
        // adapter positions do not count them.
        list.addHeaderView(header, null, false)
        list.addFooterView(Button(this).apply {
            setText(android.R.string.ok); StudioStyle.button(this)
            setOnClickListener { finish() }
        }, null, false)
        // getView builds a new row each time and ignores convertView, so scrolling rebuilds every
        // row view.
        adapter = object : BaseAdapter() {
            override fun getCount() = visible.size
            override fun getItem(position: Int) = visible[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
                row(visible[position])
        }
        list.adapter = adapter
        setContentView(list)
        // Runs last, so that status, refresh and details are already initialized when load() uses
        // them.
        load()
    }

    /**
     * Precedence is reviewed copy title, then the snapshot label, then the raw package name.
     */
    private fun displayName(pkg: String): String =
        if (PackageCopy.reviewed(this, pkg)) PackageCopy.of(this, pkg).title else labels[pkg] ?: pkg

    private fun row(row: TvInventoryPolicy.Row): View {
        val known = PackageCopy.reviewed(this, row.pkg)
        val copy = PackageCopy.of(this, row.pkg)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(10), dp(14), dp(16))
            background = StudioStyle.panel(this@TvAppInventoryActivity)
            fun text(value: String, size: Float = 15f, muted: Boolean = false) =
                TextView(this@TvAppInventoryActivity).apply {
                    this.text = value; textSize = size
                    setTextColor(if (muted) StudioStyle.muted else StudioStyle.ink)
                    setPadding(0, dp(7), 0, dp(7))
                }
            addView(text(displayName(row.pkg), 17f))
            addView(text(row.pkg, 12f, true))
            // Categories other than ADS, SCREENSAVER and PREINSTALLED all fall back to the
            // installed text.
            addView(text(getString(when (row.category) {
                TvInventoryPolicy.Category.ADS -> R.string.cyt_inventory_ads
                TvInventoryPolicy.Category.SCREENSAVER -> R.string.cyt_inventory_screensaver
                TvInventoryPolicy.Category.PREINSTALLED -> R.string.cyt_inventory_preinstalled
                else -> R.string.cyt_inventory_installed
            }), 14f, true))
            addView(text(copy.description, 14f, true))
            addView(text(copy.effect, 13f, true))
            // protected is checked before reviewed, so a protected package that is also reviewed
            // shows the protected text.
            addView(text(getString(
                when {
                    row.protected -> R.string.cyt_native_protected_readonly
                    known -> R.string.cyt_native_reviewed_readonly
                    else -> R.string.cyt_native_unreviewed_readonly
                }
            ), 13f, true))
            // disabled is tri-state: true adds the disabled line, null adds the state-unknown
            // line, and false adds neither.
            if (row.disabled == true) addView(text(getString(R.string.cyt_inventory_disabled), 13f, true))
            if (row.disabled == null) addView(text(getString(R.string.cyt_inventory_state_unknown), 13f, true))
            if ("dream" in row.roles) addView(text(
                getString(R.string.cyt_inventory_dream_protected), 13f, true))
            // The evidence text and button appear only when the row has a reference;
            // referenceApplies chooses between the exact and other-family wording.
            row.reference?.let { reference ->
                addView(text(getString(
                    if (row.referenceApplies) R.string.cyt_inventory_evidence_exact
                    else R.string.cyt_inventory_evidence_other_family
                ), 13f, true))
                addView(Button(this@TvAppInventoryActivity).apply {
                    setText(R.string.cyt_inventory_evidence)
                    StudioStyle.button(this)
                    setOnClickListener { evidence(reference, row.referenceApplies) }
                })
            }
        }
    }

    private fun filter() {
        // Case-insensitive match on display name plus a space plus the package, so a query can hit
        // either part; a blank query keeps every row.
        visible = rows.filter { query.isBlank() || (displayName(it.pkg) + " " + it.pkg).contains(query, true) }
        // The guard covers text changes that arrive before the adapter is assigned in onCreate.
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
    }

    private fun evidence(reference: TvInventoryPolicy.Reference, applies: Boolean) {
        // Message is the applies-dependent sentence, a blank line, then the reference profiles
        // sorted and joined with ", ".
        val message = getString(
            if (applies) R.string.cyt_inventory_evidence_exact
            else R.string.cyt_inventory_evidence_other_family
        ) + "\n\n" + getString(
            R.string.cyt_inventory_reference_profiles,
            reference.sourceProfiles.sorted().joinToString(", ")
        )
        AlertDialog.Builder(this).setTitle(R.string.cyt_inventory_evidence).setMessage(message)
            .setNegativeButton(android.R.string.ok, null).apply {
                // The source button is added only for an https URI with a non-blank host and no
                // user info; otherwise the dialog has only OK. A failed startActivity, such as
                // when no app can open the link, is caught and ignored.
                val uri = runCatching { Uri.parse(reference.source) }.getOrNull()
                if (uri?.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null)
                    setPositiveButton(R.string.cyt_inventory_source) { _, _ ->
                        runCatching {
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        }
                    }
            }
            .show()
    }

    private fun addReading(
        label: Int, value: TvInventoryProbe.Reading<Set<String>>,
        missing: Int = R.string.cyt_inventory_not_set,
    ) {
        // A non-empty set is shown sorted, one entry per line: {"b","a"} gives "a\nb". A null or
        // empty value shows the missing text when the reading is known, else the unavailable text.
        val content = value.value?.takeIf(Set<String>::isNotEmpty)?.sorted()?.joinToString("\n")
            ?: getString(if (value.known) missing else R.string.cyt_inventory_unavailable)
        details.addView(TextView(this).apply {
            text = getString(label) + "\n" + content
            textSize = 14f; setTextColor(StudioStyle.muted); setPadding(0, dp(7), 0, dp(7))
        })
    }

    private fun load() {
        // A missing extra or one that TvId rejects leaves tvId null.
        val tvId = intent.getStringExtra("tvId")?.let { runCatching { TvId(it) }.getOrNull() }
        val session = tvId?.let { graph.access.live(it) }
        // Needs a live session whose tvId matches. Otherwise only the connect prompt is shown, and
        // earlier rows and the refresh button stay as they were.
        if (tvId == null || session == null || session.tvId != tvId) {
            status.setText(R.string.cyt_lib_connect); return
        }
        refresh.isEnabled = false
        status.setText(R.string.cyt_native_reading_apps)
        scope.launch {
            try {
                val (report, classified, labelMap) = withContext(Dispatchers.IO) {
                    // The session stays held while the inventory is read.
                    val hold = session.hold()
                    // hold.close() sits in finally, so the session is released even when
                    // inspection or classification throws.
                    try {
                    val report = inspectTvInventory(session)
                    val snapshot = graph.snapshots.latest(tvId)
                    val facts = snapshot?.facts
                        ?: graph.tvs.tvs.value.firstOrNull { it.id == tvId }?.facts
                    val catalog = componentCatalog(this@TvAppInventoryActivity)
                    // Candidates are installed packages that are in the catalog, the reviewed
                    // optional set or the free privacy set; an unknown installed list yields no
                    // candidates.
                    val candidates = report.installed.value.orEmpty()
                        .intersect(catalog.entries.keys + reviewedOptional(this@TvAppInventoryActivity) + freePrivacyPackages(this@TvAppInventoryActivity))
                    val protected = freePrivacyPackages(this@TvAppInventoryActivity)
                    // Metadata protection is asked only about the candidates, and it is merged
                    // with the snapshot's saved protected set before classify.
                    val metadata = metadataProtection(session, candidates, protected)
                    val savedProtected = snapshotProtected(snapshot)
                    Triple(
                        report,
                        TvInventoryPolicy.classify(
                            report,
                            catalog,
                            facts?.brand.orEmpty(),
                            facts?.manufacturer.orEmpty(),
                            savedProtected + metadata,
                        ),
                        snapshot?.packages.orEmpty().mapNotNull { (pkg, state) ->
                            state.label?.takeIf(String::isNotBlank)?.let { pkg.value to it }
                        }.toMap(),
                    )
                    } finally {
                        hold.close()
                    }
                }
                // filter() reapplies the current query to the new rows, and details is cleared
                // first so that repeated refreshes do not stack readings.
                rows = classified; labels = labelMap; filter(); details.removeAllViews()
                // The count is the number of classified rows, shown only when the installed list
                // is known.
                status.text = if (report.installed.known) getString(
                    R.string.cyt_native_installed_count, rows.size
                ) else getString(R.string.cyt_inventory_packages_unknown)
                if (!report.rolesComplete) details.addView(TextView(this@TvAppInventoryActivity).apply {
                    text = getString(R.string.cyt_inventory_roles_unavailable)
                    textSize = 14f; setTextColor(StudioStyle.muted); setPadding(0, dp(7), 0, dp(7))
                })
                addReading(R.string.cyt_inventory_current_home, report.currentHome)
                addReading(R.string.cyt_inventory_all_homes, report.homes)
                addReading(R.string.cyt_inventory_keyboards, report.keyboards)
                addReading(R.string.cyt_inventory_current_keyboard, report.currentKeyboard)
                addReading(R.string.cyt_inventory_selected_dream, report.selectedDreams)
                addReading(R.string.cyt_inventory_active_dream, report.activeDreams, R.string.cyt_inventory_not_running)
                addReading(R.string.cyt_inventory_dream_providers, report.dreamProviders)
                details.addView(TextView(this@TvAppInventoryActivity).apply {
                    text = getString(R.string.cyt_inventory_dream_enabled) + "\n" +
                        getString(when (report.screensaverEnabled.value) {
                            true -> R.string.cyt_inventory_on
                            false -> R.string.cyt_inventory_off
                            null -> R.string.cyt_inventory_unavailable
                        })
                    textSize = 14f; setTextColor(StudioStyle.muted); setPadding(0, dp(7), 0, dp(7))
                })
            } catch (error: CancellationException) {
                // Rethrown so that cancellation from onDestroy is not reported as a read failure.
                throw error
            } catch (error: Exception) {
                // On any other failure, the rows and details from the previous load stay on
                // screen, and only the status changes.
                status.setText(R.string.cyt_inventory_packages_unknown)
            } finally {
                refresh.isEnabled = true
            }
        }
    }
    /**
     * Cancelling the scope stops an in-flight load; the finally around the session hold still
     * closes it when the IO block ends.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
