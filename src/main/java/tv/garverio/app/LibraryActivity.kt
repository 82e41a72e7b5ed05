/*
 * Shows a filterable grid of catalog items (themes, home layouts and add-ons) and lets the user
 * apply one to a connected TV. onCreate builds the whole view tree, loads the bundled catalog from
 * assets and prefers a cached catalog only when it was built against the same bundle revision,
 * then renders and starts a loop that calls load every 30 seconds. load replaces items with a
 * validated network catalog, may open a remotely selected item, and starts preview downloads.
 * Tapping a card opens openItem's dialog, whose buttons lead to confirm and then to LibraryOps
 * work. The busy flag blocks navigation, refreshes and new dialogs while a TV operation runs.
 */
package tv.garverio.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.garverio.core.model.Tv
import tv.garverio.ui.design.PackageCopy

class LibraryActivity : Activity() {
    /**
     * UI coroutines run on the main thread. SupervisorJob stops one failing child from cancelling
     * its siblings, such as the refresh loop. onDestroy cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Read again on every access by casting the application, so it throws ClassCastException if
     * the application is not a CytApplication.
     */
    private val graph get() = (application as CytApplication).graph
    /**
     * Created on first use. It holds catalog.json and preview images named by previewFile.
     */
    internal val cache: File by lazy { File(filesDir, "cyt-library-cache").apply { mkdirs() } }
    /**
     * Insertion order follows the tab list in onCreate, and render restyles the tabs in that
     * order.
     */
    private val categories = LinkedHashMap<String, Button>()
    private lateinit var grid: GridLayout
    private lateinit var count: TextView
    internal lateinit var refresh: Button
    internal lateinit var status: TextView
    /**
     * Only one detail dialog is kept. openItem dismisses the previous one before it stores the new
     * one.
     */
    internal var detail: AlertDialog? = null
    internal var detailStatus: TextView? = null
    private var items: List<JSONObject> = emptyList()
    private var category = "all"
    private var query = ""
    /**
     * Set by confirm and openTvHome while a TV operation runs. The back button, the refresh loop,
     * openItem, chooseHomeTarget and openRestore all check it.
     */
    internal var busy = false
    /**
     * Guards only against overlapping catalog fetches. It is independent of busy.
     */
    private var loading = false
    /**
     * The last remote selectedId that was seen, so one selection opens its dialog at most once.
     */
    private var lastCloudSelection = ""
    /**
     * A cached catalog is used only when its bundleRevision equals this value.
     */
    internal var bundledRevision = ""
    private var bundledItems: Map<String, JSONObject> = emptyMap()
    /**
     * Hashes from the bundled catalog's "files" object, keyed by asset path such as
     * previews/<id>.jpg. needsPreview compares against them.
     */
    private var bundledHashes = JSONObject()
    private val ink = 0xFFF2F3F5.toInt()
    private val muted = 0xFF9AA3AF.toInt()

    /**
     * Truncates toward zero. For example, at density 2.75, dp(5) gives 13.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    override fun attachBaseContext(base: android.content.Context) {
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    /**
     * Titles and descriptions pass through this before they are displayed or searched.
     */
    private fun translated(copy: String) = PackageCopy.text(this, copy)

    private fun shape(
        color: Int,
        radius: Int = 16,
        border: Boolean = false
    ) = StudioStyle.panel(this, color, radius, border)

    private fun text(
        copy: String,
        size: Float = 15f,
        quiet: Boolean = false
    ) = TextView(this).apply {
        // Quiet text uses the muted grey instead of the ink colour.
        text = copy
        textSize = size
        setTextColor(if (quiet) muted else ink)
        setLineSpacing(dp(2).toFloat(), 1.04f)
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun button(label: String, primary: Boolean = false, action: () -> Unit) =
        Button(this).apply {
            text = label
            StudioStyle.button(this, primary)
            setOnClickListener { action() }
        }

    // Checks a catalog document and returns its items; throws on any invalid entry.
    internal fun valid(data: JSONObject): List<JSONObject> {
        // getJSONArray throws if "items" is missing, so a catalog without it is rejected as a
        // whole.
        val rows = data.getJSONArray("items")
        // At most 250 entries. The 251st makes require throw IllegalArgumentException.
        require(rows.length() <= 250)
        val result = (0 until rows.length()).map { rows.getJSONObject(it) }
        val ids = LinkedHashSet<String>()
        for (item in result) {
            // An id is 1 to 64 characters of lowercase letters, digits and hyphens, and it cannot
            // start with a hyphen. For example, "aurora-2" passes while "-x" and "Aurora" fail. A
            // repeated id fails because ids.add returns false.
            require(
                Regex("[a-z0-9][a-z0-9-]{0,63}").matches(item.getString("id")) &&
                    ids.add(item.getString("id"))
            )
            require(item.getString("kind") in listOf("theme", "home", "addon"))
            // getInt throws when the field is missing, and a zero or negative version fails
            // require.
            require(item.getInt("version") > 0)
            // Both fields are mandatory; a missing one throws.
            item.getString("title")
            item.getString("description")
        }
        // Items keep their document order, and render's grid order follows it.
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An unknown category extra is ignored, so the tab stays on "all".
        intent.getStringExtra("category")?.let { requested ->
            if (requested in listOf("all", "home", "theme", "addon")) category = requested
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(12))
            setBackgroundColor(0xFF080A0D.toInt())
            layoutDirection = resources.configuration.layoutDirection
        }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Back does nothing while busy, which matches onBackPressed.
            addView(button(getString(R.string.cyt_lib_back)) { if (!busy) finish() }.apply {
                StudioStyle.button(this, quiet = true)
            })
            addView(text("Pixel Lounge", 17f).apply {
                gravity = Gravity.CENTER
                StudioStyle.title(this)
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // refresh is assigned here, before anything can call load, because load and confirm
            // toggle it.
            refresh = button(getString(R.string.cyt_lib_refresh)) { load() }.apply {
                StudioStyle.button(this, quiet = true)
            }
            addView(refresh)
        })
        root.addView(text(getString(R.string.cyt_collection_heading), 32f).apply {
            StudioStyle.title(this)
            setPadding(0, dp(26), 0, dp(8))
        })
        root.addView(text(getString(R.string.cyt_collection_intro), 14f, true))

        val tabs = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(20), 0, dp(16))
        }
        // The order of this list sets the order of the tabs and of the categories map. A tab click
        // only changes the filter and re-renders; it does not fetch anything.
        listOf(
            "all" to R.string.cyt_collection_all,
            "theme" to R.string.cyt_collection_wallpapers,
            "home" to R.string.cyt_collection_homes,
            "addon" to R.string.cyt_collection_tools
        ).forEach { (key, label) ->
            val tab = button(getString(label)) {
                category = key
                render()
            }
            categories[key] = tab
            tabs.addView(tab, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(8) })
        }
        root.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(tabs)
        })

        root.addView(EditText(this).apply {
            hint = getString(R.string.cyt_collection_search)
            isSingleLine = true
            textSize = 15f
            setTextColor(ink)
            setHintTextColor(muted)
            background = shape(0xFF101318.toInt(), 16, true)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // Every keystroke stores the query and rebuilds the whole grid.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    query = s.toString()
                    render()
                }
                override fun afterTextChanged(s: Editable?) {}
            })
        })

        grid = GridLayout(this).apply {
            // Screens 380dp wide or more get two columns. A 360dp screen gets one.
            columnCount = if (resources.configuration.screenWidthDp >= 380) 2 else 1
            setPadding(0, dp(14), 0, 0)
        }
        // A zero height with weight 1 lets the scrolling grid fill whatever space the header and
        // footer leave.
        root.addView(ScrollView(this).apply {
            isFillViewport = true
            addView(grid)
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))

        count = text("", 12f, true)
        status = text(getString(R.string.cyt_collection_ready), 12f, true)
        root.addView(count)
        root.addView(status)
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(button(getString(R.string.cyt_lib_original_home)) { chooseHomeTarget(true) }, LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ))
            addView(button(getString(R.string.cyt_lib_open_theme)) { chooseHomeTarget(false) }, LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ))
        })
        root.addView(button(RestoreCopy.of(this, "cyt_restore_title")) { openRestore() })
        // The padding is recomputed from fixed base values plus the current insets, so repeated
        // inset passes never add up.
        root.setOnApplyWindowInsetsListener { view, insets ->
            view.setPadding(
                dp(20) + insets.systemWindowInsetLeft,
                dp(16) + insets.systemWindowInsetTop,
                dp(20) + insets.systemWindowInsetRight,
                dp(12) + insets.systemWindowInsetBottom
            )
            insets
        }
        setContentView(root)
        // Read on the main thread. A missing asset or a catalog that fails valid throws out of
        // onCreate, because neither step is wrapped.
        val bundled = assets.open("cyt-library/catalog.json")
            .bufferedReader().use { it.readText() }
            .let(::JSONObject)
        bundledRevision = bundled.getString("revision")
        val shipped = valid(bundled)
        bundledItems = shipped.associateBy { it.getString("id") }
        bundledHashes = bundled.optJSONObject("files") ?: JSONObject()
        // Any failure falls back to the bundled items: a missing cache file, bad JSON, a failed
        // check or a revision mismatch. For example, a cache stamped r1 while the asset says r2 is
        // discarded.
        items = runCatching {
            JSONObject(File(cache, "catalog.json").readText()).also {
                if (it.optString("bundleRevision") != bundledRevision) {
                    throw IllegalArgumentException()
                }
            }.let(::valid)
        }.getOrDefault(shipped)
        render()
        // Runs load right away and then every 30 seconds until the scope is cancelled. load also
        // returns early on its own when busy or loading.
        scope.launch {
            while (isActive) {
                if (!busy) load()
                delay(30_000)
            }
        }
    }

    private fun load() {
        // A second call during a fetch or a TV operation is dropped, not queued.
        if (busy || loading) return
        loading = true
        refresh.isEnabled = false
        scope.launch {
            // The fetch runs on the IO dispatcher, and its Result is handled back on the main
            // thread.
            val result = withContext(Dispatchers.IO) { loadCatalog() }
            loading = false
            refresh.isEnabled = true
            result.onSuccess { catalog ->
                items = valid(catalog)
                render()
                status.setText(R.string.cyt_lib_synced)
                // optString gives an empty string for a missing key. The literal "null" is
                // excluded as well.
                val selected = catalog.optString("selectedId")
                if (
                    selected.isNotBlank() &&
                    selected != "null" &&
                    selected != lastCloudSelection &&
                    !busy
                ) {
                    // The dialog opens only when the id exists in items. For example, the first
                    // poll with "aurora" opens it, and the next poll with "aurora" is skipped.
                    items.firstOrNull { it.getString("id") == selected }?.let(::openItem)
                }
                // Recorded even when nothing opened, for example while busy, so that selection is
                // not opened later.
                lastCloudSelection = selected
                val needed = items.filter(::needsPreview)
                // Preview downloads start in a separate coroutine, so status and render are not
                // held up.
                if (needed.isNotEmpty()) scope.launch { loadPreviews(needed) }
            }.onFailure { status.setText(R.string.cyt_collection_offline) }
        }
    }

    /**
     * The version is part of the name, so "aurora" at version 3 maps to aurora-3.jpg. A new
     * version never reuses an older file.
     */
    internal fun previewFile(item: JSONObject) =
        File(cache, "${item.getString("id")}-${item.getInt("version")}.jpg")

    /**
     * Gives 64 lowercase hex characters. The Byte format pads each byte to two digits, including
     * negative bytes.
     */
    internal fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /**
     * Accepts only exactly 64 hex characters, in either case, and lowercases them. Any other value
     * gives null.
     */
    internal fun previewHash(item: JSONObject): String? =
        item.optString("previewSha256").takeIf { it.matches(Regex("[a-fA-F0-9]{64}")) }
            ?.lowercase()

    /**
     * Returns the file for the current version only if it exists and matches the listed hash. With
     * no valid hash listed, any existing file is accepted.
     */
    private fun currentPreview(item: JSONObject): File? {
        val file = previewFile(item)
        if (!file.isFile) return null
        val trusted = runCatching {
            val expected = previewHash(item)
            expected == null || sha256(file.readBytes()) == expected
        }.getOrDefault(false)
        return file.takeIf { trusted }
    }

    /**
     * Checks that the asset exists by opening it and closing it at once.
     */
    private fun bundledPreview(item: JSONObject) = runCatching {
        assets.open("cyt-library/previews/${item.getString("id")}.jpg").close()
    }.isSuccess

    /**
     * Cached images for the same id but another version, newest first. bitmap falls back to them
     * while the current version is missing.
     */
    private fun olderPreviews(item: JSONObject): List<File> =
        cache.listFiles().orEmpty().filter { file ->
            file.isFile &&
                file.name.startsWith("${item.getString("id")}-") &&
                file.name.endsWith(".jpg") &&
                file != previewFile(item)
        }.sortedByDescending { it.lastModified() }

    private fun hasPreview(item: JSONObject) =
        currentPreview(item) != null ||
            bundledPreview(item) ||
            olderPreviews(item).isNotEmpty()

    /**
     * Decides whether to download a preview. A verified current file means no download. An id
     * absent from the bundle, or with no bundled image, needs one.
     */
    private fun needsPreview(item: JSONObject): Boolean {
        if (currentPreview(item) != null) return false
        val bundled = bundledItems[item.getString("id")] ?: return true
        if (!bundledPreview(item)) return true
        // Without a catalog hash, a download is needed only when the catalog version is newer than
        // the bundled one. For example, bundled 2 and catalog 3 gives true.
        val expected = previewHash(item) ?: return bundled.getInt("version") < item.getInt("version")
        // With a hash, a download is needed when the bundled image's recorded hash differs from
        // it.
        return bundledHashes.optString("previews/${item.getString("id")}.jpg") != expected
    }

    private fun bitmap(item: JSONObject, large: Boolean = false): Bitmap? {
        // Sources are tried in this order: the verified current file, older cached versions newest
        // first, then the bundled asset. Any error while listing them leaves no sources.
        val sources = runCatching {
            val id = item.getString("id")
            (listOfNotNull(currentPreview(item)) + olderPreviews(item))
                .map<File, () -> java.io.InputStream> { file -> { file.inputStream() } } +
                if (bundledPreview(item)) listOf({ assets.open("cyt-library/previews/$id.jpg") }) else emptyList()
        }.getOrDefault(emptyList())
        // Each source is opened twice, once to read its bounds and once to decode. The first
        // source that decodes to a bitmap wins, and a null or a throw moves on to the next source.
        return sources.firstNotNullOfOrNull { source ->
            runCatching {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                val limit = if (large) 1_000 else 400
                source().use { BitmapFactory.decodeStream(it, null, bounds) }
                bounds.inSampleSize = 1
                // The sample size doubles until the width divided by it is at most twice the
                // limit. For example, a 3840-pixel image with limit 400 goes 1, 2, 4, 8, stopping
                // at 480 pixels.
                while (bounds.outWidth / bounds.inSampleSize > limit * 2) bounds.inSampleSize *= 2
                bounds.inJustDecodeBounds = false
                source().use { BitmapFactory.decodeStream(it, null, bounds) }
            }.getOrNull()
        }
    }

    /**
     * A drawn placeholder: a dark rounded tile with four outlined squares.
     */
    private inner class ToolCover : View(this@LibraryActivity) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            paint.color = 0xFF171B21.toInt()
            canvas.drawRoundRect(
                0f, 0f, width.toFloat(), height.toFloat(),
                dp(12).toFloat(), dp(12).toFloat(), paint
            )
            paint.color = 0xFFAECBFF.toInt()
            val centerX = width / 2f
            val centerY = height / 2f
            val size = dp(15).toFloat()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp(2).toFloat()
            // For x and y in -1..0, each square is 15dp wide. x = -1 spans from center minus 20dp
            // to center minus 5dp, and x = 0 spans from center to center plus 15dp, leaving a 5dp
            // gap.
            for (x in -1..0) {
                for (y in -1..0) {
                    canvas.drawRoundRect(
                        centerX + x * (dp(5) + size),
                        centerY + y * (dp(5) + size),
                        centerX + x * (dp(5) + size) + size,
                        centerY + y * (dp(5) + size) + size,
                        dp(4).toFloat(),
                        dp(4).toFloat(),
                        paint
                    )
                }
            }
            // The style goes back to FILL so the next draw paints the background solid rather than
            // as an outline.
            paint.style = Paint.Style.FILL
        }
    }

    private fun cover(item: JSONObject, large: Boolean = false): View {
        // Only add-ons with no preview source at all get the drawn placeholder. Other kinds get an
        // image view, which shows just its background when bitmap returns null.
        if (item.getString("kind") == "addon" && !hasPreview(item)) {
            return ToolCover()
        }
        return ImageView(this).apply {
            scaleType = if (large) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            setImageBitmap(bitmap(item, large))
            background = shape(0xFF171B21.toInt(), 12)
            clipToOutline = true
            contentDescription = translated(item.getString("title"))
        }
    }

    internal fun render() {
        // Calls that arrive before onCreate has created the grid are ignored.
        if (!::grid.isInitialized) return
        grid.removeAllViews()
        categories.forEach { (key, tab) ->
            StudioStyle.button(tab, quiet = true)
            tab.setTextColor(if (key == category) StudioStyle.mint else muted)
            tab.background = shape(
                if (key == category) 0xFF1A2722.toInt() else StudioStyle.background,
                24
            )
            tab.isSelected = key == category
        }
        // The home tab shows kind "home" and also any item whose designType is "layout", including
        // themes. The theme tab excludes layout themes. So a theme with designType "layout"
        // appears only under home.
        val visible = items.filter { value ->
            val kindMatches = category == "all" ||
                category == "home" &&
                (value.getString("kind") == "home" || value.optString("designType") == "layout") ||
                category == "theme" &&
                value.getString("kind") == "theme" && value.optString("designType") != "layout" ||
                category == "addon" && value.getString("kind") == "addon"
            // The search is a case-insensitive substring match over the translated title and
            // description joined by a space.
            kindMatches && (
                query.isBlank() ||
                    "${translated(value.getString("title"))} ${translated(value.getString("description"))}"
                        .contains(query, ignoreCase = true)
            )
        }.sortedBy { value ->
            items.indexOfFirst { it.getString("id") == value.getString("id") }
        }
        // Each card goes in row index / columns and column index % columns, with weight 1 and zero
        // width so columns share the width equally. For example, with 2 columns, index 3 sits in
        // row 1, column 1, with a 6dp left margin and no right margin.
        visible.forEachIndexed { index, item ->
            grid.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(8), dp(8), dp(8), dp(12))
                background = shape(0xFF101318.toInt(), 22, true)
                isClickable = true
                setOnClickListener { openItem(item) }
                addView(cover(item), LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(if (grid.columnCount == 2) 116 else 190)
                ))
                val source = item.optJSONObject("provenance")
                // Community items get an extra label line, fixed at two lines.
                if (source?.optString("origin") == "community") {
                    addView(text("${getString(R.string.cyt_lib_community)} · Plus", 10f, true).apply {
                        setPadding(dp(8), dp(14), dp(8), dp(4))
                        maxLines = 2
                        minLines = 2
                    })
                }
                addView(text(translated(item.getString("title")), 17f).apply {
                    StudioStyle.title(this)
                    setPadding(dp(8), dp(2), dp(8), dp(6))
                    maxLines = 2
                    minLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                })
                addView(text(translated(item.getString("description")), 12f, true).apply {
                    setPadding(dp(8), 0, dp(8), dp(10))
                    maxLines = 3
                    minLines = 3
                    ellipsize = TextUtils.TruncateAt.END
                })
                addView(button(getString(R.string.cyt_collection_details)) { openItem(item) }.apply {
                    StudioStyle.button(this, quiet = true)
                    setTextColor(StudioStyle.focus)
                })
            }, GridLayout.LayoutParams(
                GridLayout.spec(index / grid.columnCount),
                GridLayout.spec(index % grid.columnCount, 1f)
            ).apply {
                width = 0
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                setMargins(
                    if (index % grid.columnCount == 0) 0 else dp(6),
                    0,
                    if (index % grid.columnCount == grid.columnCount - 1) 0 else dp(6),
                    dp(12)
                )
            })
        }
        // With no matches, one message view replaces the cards, and the count shows 0.
        if (visible.isEmpty()) {
            grid.addView(text(getString(R.string.cyt_collection_empty)))
        }
        count.text = getString(R.string.cyt_collection_count, visible.size)
    }

    private fun connected(): List<Tv> {
        // Only TVs for which graph.access.live returns a session are offered as targets.
        return graph.tvs.tvs.value.filter { graph.access.live(it.id) != null }
    }

    private fun targetChooser(body: LinearLayout): Spinner {
        body.addView(text(getString(R.string.cyt_lib_target), 13f, true))
        val targets = Spinner(this)
        // The spinner lists TVs in connected() order, so its position indexes the same list in
        // openItem. With no TVs, a single placeholder entry is shown, and the empty tvs list makes
        // getOrNull return null.
        val choices = connected().map { "${it.nickname} · ${it.facts.model}" }
            .ifEmpty { listOf(getString(R.string.cyt_lib_connect)) }
        targets.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            choices
        )
        body.addView(targets)
        return targets
    }

    private fun openItem(item: JSONObject) {
        if (busy) return
        // Any open detail dialog is replaced, never stacked.
        detail?.dismiss()
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(20))
            setBackgroundColor(0xFF080A0D.toInt())
        }
        body.addView(cover(item, true), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(205)
        ))
        body.addView(text(translated(item.getString("title")), 27f).apply {
            StudioStyle.title(this)
            setPadding(0, dp(22), 0, dp(12))
        })
        body.addView(text(translated(item.getString("description")), 15f))
        val source = item.optJSONObject("provenance")
        // Author, source and license rows appear only for community items. link silently drops any
        // address that is not acceptable.
        if (source?.optString("origin") == "community") {
            body.addView(text("${getString(R.string.cyt_lib_community)} · ${source.optString("author")}", 13f, true))
            link(body, getString(R.string.cyt_lib_source), source.optString("sourceUrl"))
            link(
                body,
                source.optString("license"),
                "https://catalog.example/api/library/${item.getString("id")}/license"
            )
        }
        body.addView(text(getString(R.string.cyt_lib_not_lock), 13f, true))
        source?.optJSONObject("upstream")?.let { upstream ->
            link(
                body,
                "${getString(R.string.cyt_collection_foundation)} · ${upstream.optString("author")}",
                upstream.optString("sourceUrl")
            )
        }
        if (item.optString("previewType") == "ai-effect") {
            body.addView(text(getString(R.string.cyt_collection_ai_preview), 12f, true))
        }
        if (item.optString("previewType") == "runtime-capture") {
            body.addView(text(getString(R.string.cyt_collection_runtime_preview), 12f, true))
        }
        if ((item.optJSONArray("permissions")?.length() ?: 0) > 0) {
            body.addView(text(getString(R.string.cyt_lib_permissions), 13f, true))
        }
        val tvs = connected()
        val targets = targetChooser(body)
        // Shown and pre-checked only for themes. For other kinds it stays hidden and unchecked, so
        // false is passed on.
        val screenSaver = CheckBox(this).apply {
            text = getString(R.string.cyt_lib_screensaver)
            setTextColor(ink)
            isChecked = item.getString("kind") == "theme"
            visibility = if (item.getString("kind") == "theme") View.VISIBLE else View.GONE
        }
        body.addView(screenSaver)
        if (item.getString("kind") == "theme") {
            body.addView(text(getString(R.string.cyt_lib_screensaver_note), 12f, true))
        }
        detailStatus = text("", 13f, true)
        body.addView(detailStatus)
        // The label reflects the state when the dialog opens. The click handler re-checks the
        // account but uses the TV list captured here.
        val primaryLabel = when {
            tvs.isEmpty() -> R.string.cyt_lib_connect
            !CloudAccount(this).linked() -> R.string.cyt_collection_signin
            else -> R.string.cyt_lib_apply
        }
        body.addView(button(getString(primaryLabel), primary = true) {
            if (tvs.isEmpty()) {
                detail?.dismiss()
                startActivity(Intent(this, ConnectionGuideActivity::class.java))
                return@button
            }
            if (!CloudAccount(this).linked()) {
                startActivity(Intent(this, CloudAccountActivity::class.java))
                return@button
            }
            // Nothing happens if the spinner position has no matching TV.
            tvs.getOrNull(targets.selectedItemPosition)?.let { tv ->
                // A Plus item asks for the paid account first; a free one goes straight to confirm.
                if (plus(item)) scope.launch { confirmLibraryItem(tv, item, screenSaver) }
                else confirm(tv, item, screenSaver.isChecked, false)
            }
        })
        // Offered for home items and layout designs. It goes through confirm's undo branch with no
        // item.
        if (item.getString("kind") == "home" || item.optString("designType") == "layout") {
            body.addView(button(getString(R.string.cyt_default_begin)) {
                if (busy) return@button
                if (tvs.isEmpty()) {
                    detail?.dismiss()
                    startActivity(Intent(this, ConnectionGuideActivity::class.java))
                    return@button
                }
                if (!CloudAccount(this).linked()) {
                    startActivity(Intent(this, CloudAccountActivity::class.java))
                    return@button
                }
                tvs.getOrNull(targets.selectedItemPosition)?.let { tv ->
                    scope.launch { confirm(tv, null, false, true) }
                }
            })
        }
        val dialog = AlertDialog.Builder(this)
            .setView(ScrollView(this).apply { addView(body) })
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Back is swallowed while an operation is running.
        dialog.setOnKeyListener { _, keyCode, _ -> busy && keyCode == KeyEvent.KEYCODE_BACK }
        // Together with the key listener, the dialog can only be closed through its buttons while
        // work runs.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        detail = dialog
    }

    private fun openRestore() {
        if (!busy) startActivity(Intent(this, RestoreActivity::class.java))
    }

    /**
     * With no TVs it opens the connection guide, with one TV it goes straight on, and with more it
     * asks which TV to use.
     */
    private fun chooseHomeTarget(original: Boolean) {
        if (busy) return
        val tvs = connected()
        if (tvs.isEmpty()) {
            startActivity(Intent(this, ConnectionGuideActivity::class.java))
            return
        }
        if (tvs.size == 1) {
            openTvHome(tvs.single(), original)
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.cyt_lib_target)
            .setItems(tvs.map { "${it.nickname} · ${it.facts.model}" }.toTypedArray()) { _, index ->
                openTvHome(tvs[index], original)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Sets busy and disables refresh before launching openTvHomeFlow. This method does not clear
     * busy.
     */
    internal fun openTvHome(tv: Tv, original: Boolean, preferred: String? = null) {
        if (busy) return
        val session = graph.access.live(tv.id) ?: run {
            status.setText(R.string.cyt_lib_connect)
            return
        }
        busy = true
        refresh.isEnabled = false
        scope.launch { openTvHomeFlow(session, original, preferred, tv) }
    }

    /** Community items are the ones marked "· Plus". */
    private fun plus(item: JSONObject?) = item?.optJSONObject("provenance")?.optString("origin") == "community"

    /**
     * Adds a button only for https addresses that have a host and no user-info part. Anything
     * else, such as an http address, adds nothing.
     */
    private fun link(body: LinearLayout, label: String, rawUrl: String) {
        val source = Uri.parse(rawUrl)
        if (
            source.scheme != "https" ||
            source.host.isNullOrBlank() ||
            source.userInfo != null
        ) return
        body.addView(button(label) {
            // A failure to start a viewer, for example when no app handles the address, is
            // swallowed.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, source)) }
        })
    }

    /**
     * Asks the user to confirm, then runs the write or the undo. The session is resolved before
     * the dialog opens and is reused when the user confirms.
     */
    internal fun confirm(tv: Tv, item: JSONObject?, useScreen: Boolean, undo: Boolean) {
        if (busy) return
        val session = graph.access.live(tv.id) ?: run {
            status.setText(R.string.cyt_lib_connect)
            return
        }
        // Undo uses the restore text. A theme gets its own text, and every other kind, or no item,
        // uses the generic apply text.
        val messageId = if (undo) {
            R.string.cyt_lib_restore_confirm
        } else {
            when (item?.optString("kind")) {
                "theme" -> R.string.cyt_lib_theme_confirm
                else -> R.string.cyt_lib_apply_confirm
            }
        }
        AlertDialog.Builder(this)
            .setTitle(if (undo) R.string.cyt_lib_restore else R.string.cyt_lib_apply)
            .setMessage(getString(messageId) + "\n\n" + tv.nickname + " · " + (item?.optString("title")?.let(::translated) ?: getString(R.string.cyt_lib_restore)))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.cyt_lib_confirm) { _, _ ->
                if (busy) return@setPositiveButton
                // busy is set before any work starts, and the detail dialog's cancel button is
                // disabled until the result arrives.
                busy = true
                refresh.isEnabled = false
                status.setText(R.string.cyt_lib_working)
                detailStatus?.setText(R.string.cyt_lib_working)
                detail?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
                // A Plus item is written by confirmApply, which checks the paid account again.
                if (!undo && plus(item)) {
                    // busy stays set here. Clearing it is left to confirmApply's path.
                    scope.launch { confirmApply(session, item, useScreen, false) }
                    return@setPositiveButton
                }
                // The work runs on graph.scope, not on this activity's scope, so onDestroy's
                // cancel does not stop it. The result is posted back with runOnUiThread.
                graph.scope.launch {
                    val result = runCatching {
                        val ops = LibraryOps(this@LibraryActivity)
                        if (undo) {
                            ops.undo(session)
                        } else {
                            // requireNotNull fails inside runCatching, so a null item ends up on
                            // the generic failure message.
                            ops.apply(session, ops.prepare(requireNotNull(item)), useScreen)
                        }
                    }
                    runOnUiThread {
                        // busy and the buttons are restored on both success and failure.
                        busy = false
                        refresh.isEnabled = true
                        detail?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = true
                        result.onSuccess {
                            status.setText(R.string.cyt_lib_done)
                            detailStatus?.setText(R.string.cyt_lib_done)
                            detail?.dismiss()
                            // A home layout on the TV is then offered as its default home.
                            if (item?.getString("kind") == "home") scope.launch { openLibraryItem(tv) }
                        }.onFailure { error ->
                            status.setText(
                                when (error) {
                                    is CytError.WriteExecutionUnknown -> RestoreCopy.pendingMessage(this@LibraryActivity)
                                    is CytError.ModelNotVerified -> getString(R.string.settings_shizuku_systemui_model_blocked)
                                    is CytError.VerifiedWriteFailed -> getString(R.string.cyt_lib_exact_unsafe)
                                    else -> getString(R.string.cyt_lib_failed)
                                }
                            )
                            // The detail dialog shows the same failure text as the footer.
                            detailStatus?.setText(status.text)
                            detail?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = true
                        }
                    }
                }
            }
            .show()
    }

    @Deprecated("Back callback")
    override fun onBackPressed() {
        // Back is refused with a wait message while a TV operation runs.
        if (busy) status.setText(R.string.cyt_lib_wait) else super.onBackPressed()
    }

    override fun onDestroy() {
        // The dialog is dismissed before the window goes away. Cancelling the scope stops the
        // refresh loop and any pending load.
        detail?.dismiss()
        scope.cancel()
        super.onDestroy()
    }
}
