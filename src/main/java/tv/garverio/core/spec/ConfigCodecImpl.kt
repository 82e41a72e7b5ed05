/*
 * Reads and writes the launcher's JSON settings file, reporting for each setting how the launcher
 * itself would treat it. decode turns raw bytes into a LauncherConfigDoc plus plain-language
 * warnings, or rejects the whole file when the launcher would ignore it or crash on it. Unusable
 * values are left null, and keys it does not model are carried in `unknown`. effective lays a
 * document over an EffectiveConfig of defaults to give the values the launcher would run with.
 * encode refuses any document the launcher would trim, skip or read differently, then writes keys
 * in KEY_ORDER, with the carried keys sorted after them; entry parsers such as packageMapEntry and
 * normalRaces are shared so the paths agree.
 */
package tv.garverio.core.spec

import java.time.Instant
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tv.garverio.core.model.PackageName

internal object ConfigCodecImpl {
    /**
     * The cap is 64 × 1024 = 65536 bytes. decode checks it on the raw input and encode checks it
     * on its UTF-8 output, so a 65537-byte file is rejected outright.
     */
    const val MAX_BYTES = 64 * 1024

    // The order encode writes the modelled keys in; keys not listed here follow, sorted by name.
    val KEY_ORDER = listOf(
        "dock_apps", "fill_dock", "hidden_apps",
        "live_tv_package", "live_tv_action", "launch_actions", "app_labels", "app_banners",
        "source_panel_service",
        "source_panel_action", "input_action", "columns", "rows_below_dock", "animations",
        "advanced_effects", "shamsi_date", "greeting_name", "module_cards", "reduced_motion",
        "dock_title", "dock_row", "reorder_button", "vpn_app",
        "show_home_settings_shortcut", "show_stats", "app_library",
        "background_color", "sky_intensity", "settings_key_keycodes", "settings_key_panel",
        "input_key_keycodes", "app_keys", "cinematic_home",
        "wallpaper", "wallpaper_rotation_minutes", "wallpaper_dim",
        "festival", "festival_until", "greeting", "accent_color",
        "race_calendar",
    )

    // The remote buttons used for moving and choosing; decode warns when a key list takes one.
    val NAVIGATION_KEYCODES = setOf(4, 19, 20, 21, 22, 23, 66, 82)

    // The keycode names appKeyEntry accepts besides digits; any other KEYCODE_ name reads as -1.
    val NAVIGATION_KEY_NAMES = mapOf(
        "KEYCODE_BACK" to 4, "KEYCODE_DPAD_UP" to 19, "KEYCODE_DPAD_DOWN" to 20,
        "KEYCODE_DPAD_LEFT" to 21, "KEYCODE_DPAD_RIGHT" to 22, "KEYCODE_DPAD_CENTER" to 23,
        "KEYCODE_ENTER" to 66, "KEYCODE_MENU" to 82,
    )

    // The banner names the launcher bundles.
    val BUNDLED_BANNERS = setOf("banner_tv")

    // The keys decode models; anything else is carried as is in `unknown`.
    val MODELLED = KEY_ORDER.toSet()

    /**
     * The fields are passed positionally in the order effective builds them: dock packages, hidden
     * packages, the live TV package, three empty texts, 4 columns, 0 rows below the dock, and
     * later 0xFF000000 (opaque black) as the background ARGB. The tail holds empty festival texts,
     * accent 0, three empty maps, empty keycode and app key lists, 0 rotation minutes, 0 dim and
     * no races.
     */
    val BUILT_IN = EffectiveConfig(
        listOf(
            "com.netflix.ninja", "com.amazon.amazonvideo.livingroom",
            "com.google.android.youtube.tv", "in.startv.hotstar",
        ),
        listOf("com.mediatek.wwtv.tvcenter", "com.mitv.gallery"),
        "com.mediatek.wwtv.tvcenter", "", "", "", 4, 0, false, "", false, 0xFF000000.toInt(), true, "",
        true, true, true, false, "", false, true, true, false, false, false, 0, emptyList(), false,
        "", "", "", 0, emptyMap(), emptyMap(), emptyMap(), emptyList(), emptyList(), false, 0, 0, emptyList(),
    )

    /**
     * Allows at most six digits, so appKeyEntry reads "1234567:pkg" as neither a number nor a name
     * and returns null.
     */
    private val DIGITS = Regex("[0-9]{1,6}")
    /**
     * Only upper-case names match, so "keycode_back" is refused rather than mapped.
     */
    private val KEY_NAME = Regex("KEYCODE_[A-Z0-9_]+")
    /**
     * Follows the JSON number grammar: no leading zero, and an optional fraction and exponent, so
     * "-1.5e3" passes while "01", "1." and ".5" fail.
     */
    private val NUMBER = Regex("^-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?\$")

    /** True when [s] is accepted as a [PackageName]. */
    fun isPackageName(s: String) = runCatching { PackageName(s) }.isSuccess

    /**
     * The rejection paths return before any setting is read. After that, each key goes through a
     * local helper that closes over `o` and `warn` and yields null when the launcher would fall
     * back to its default. A null field in the result therefore means either absent or unusable,
     * and only background_color can still turn the result into a rejection.
     */
    fun decode(bytes: ByteArray): DecodeResult {
        // The size is tested before the bytes become text, so an oversized file is never parsed.
        if (bytes.size > MAX_BYTES) return DecodeResult.Rejected("larger than 64 KB: the launcher ignores the whole file")
        var text = String(bytes, Charsets.UTF_8)
        // After UTF-8 decoding, the byte order mark is the single char U+FEFF, so dropping one
        // char removes it.
        if (text.startsWith('\uFEFF')) text = text.substring(1) // a leading byte order mark
        // Catch clauses are tried in order, so the too-deep case gets its own message first; both
        // failures give Rejected, never a partial document.
        val doc = try {
            AndroidJsonReader(text).readObjectDocument()
        } catch (e: AndroidJsonTooDeep) {
            return DecodeResult.Rejected("${e.message}: refused here; the launcher would recurse that deep")
        } catch (e: AndroidJsonException) {
            return DecodeResult.Rejected("not readable by the launcher, so it ignores the whole file (${e.message})")
        }
        // The top-level members by name; the unknown-key loop later walks them in this map's
        // order.
        val o = doc.map
        val warn = mutableListOf<String>()
        // Filled as a side effect while stringArray runs appKey over app_keys, so it is only
        // meaningful after app_keys is read below.
        val navApps = mutableListOf<Int>() // nav-key app_keys; the list check later names them

        // A non-list gives null and the launcher's default, but a list whose entries are all
        // dropped gives an empty list. For example, ["", 5] yields [] with two warnings, and
        // effective then uses that empty list instead of the default.
        fun stringList(key: String): List<PackageName>? {
            val e = o[key] ?: return null
            if (e !is AValue.Arr) return null.also { warn += "$key is not a list; the launcher keeps its default" }
            return e.items.mapIndexedNotNull { i, v ->
                when (v) {
                    is AValue.Str -> {
                        // Trimming happens before the blank test, so an entry of only spaces
                        // counts as blank.
                        val s = v.v.javaTrim()
                        if (s.isEmpty()) { warn += "$key[$i] is blank; the launcher skips it"; null }
                        else if (isPackageName(s)) PackageName(s)
                        else { warn += "$key[$i] is not a package name; it can never match an app, so it is dropped here"; null }
                    }
                    else -> { warn += "$key[$i] is not a string; the launcher skips it"; null }
                }
            }
        }

        fun str(key: String): String? {
            val e = o[key] ?: return null
            // A string comes back trimmed and may be empty; only an absent key or a non-string
            // gives null.
            if (e is AValue.Str) return e.v.javaTrim()
            return null.also { warn += "$key is not a string; the launcher keeps its default" }
        }

        fun bool(key: String): Boolean? {
            val e = o[key] ?: return null
            // Only JSON booleans count; the string "true" is warned about and gives null.
            if (e is AValue.Bool) return e.v
            return null.also { warn += "$key is not true or false; the launcher keeps its default" }
        }

        // Reads a number and checks it against inclusive bounds. For example, columns 3.9
        // truncates to 3 and is kept, while columns 9 warns "columns is 9, outside 1 to 8" and
        // gives null.
        fun int(key: String, min: Int, max: Int): Int? {
            val e = o[key] ?: return null
            val v = when (e) {
                is AValue.IntV -> e.v
                is AValue.LongV -> e.v.toInt()
                is AValue.Dbl -> e.v.toInt() // a fractional number is truncated
                else -> return null.also { warn += "$key is not a number; the launcher keeps its default" }
            }
            // The range is checked after truncation, so -0.5 becomes 0 and passes a lower bound of
            // 0.
            if (v !in min..max) {
                return null.also { warn += "$key is $v, outside $min to $max; the launcher keeps its default" }
            }
            return v
        }

        // A keycode list: null when the key is absent, or when any entry is not a number or is
        // below 1 (the launcher ignores the whole list); otherwise every keycode.
        fun keycodes(key: String): List<Int>? {
            val e = o[key] ?: return null
            if (e !is AValue.Arr) return null.also { warn += "$key is not a list; the launcher keeps its default" }
            val out = ArrayList<Int>(e.items.size)
            // forEachIndexed is inline, so each `return` inside it leaves keycodes itself. The
            // first bad entry discards the whole list: [3, 0, 5] warns only about index 1 and
            // gives null.
            e.items.forEachIndexed { i, v ->
                val kc = when (v) {
                    is AValue.IntV -> v.v
                    is AValue.LongV -> v.v.toInt()
                    is AValue.Dbl -> v.v.toInt()
                    else -> return null.also {
                        warn += "$key[$i] is not a number; the launcher ignores the whole list"
                    }
                }
                // A fraction is truncated first, so 0.9 becomes 0 and fails here.
                if (kc < 1) {
                    return null.also {
                        warn += "$key[$i] is $kc, below 1; the launcher ignores the whole list"
                    }
                }
                out += kc
            }
            return out
        }

        // A text list the launcher reads by skipping any entry it cannot read. [check] runs over
        // each kept text, so map lists can name what they map.
        fun stringArray(key: String, check: (Int, String) -> Unit = { _, _ -> }): List<String>? {
            // Kept entries are trimmed, and only non-blank ones reach [check]. A warning from
            // [check] does not drop the entry, so effective sees it again.
            val e = o[key] ?: return null
            if (e !is AValue.Arr) return null.also { warn += "$key is not a list; the launcher keeps its default" }
            return e.items.mapIndexedNotNull { i, v ->
                when (v) {
                    is AValue.Str -> v.v.javaTrim().takeIf { it.isNotEmpty() }?.also { check(i, it) }
                        ?: run { warn += "$key[$i] is blank; the launcher skips it"; null }
                    else -> { warn += "$key[$i] is not a string; the launcher skips it"; null }
                }
            }
        }

        // launch_actions, app_labels, app_banners: each entry is `package=value`; an entry that
        // cannot take effect is warned about.
        fun packageEntry(key: String, what: String): (Int, String) -> Unit = { i: Int, entry: String ->
            val chosen = packageMapEntry(entry)
            when {
                // The closure captures [key] and only adds warnings. For example, "com.a=" splits
                // to null and lands in this first branch.
                chosen == null -> warn += "$key[$i] is not package=$what; the launcher skips it"
                // Branches are tried in order, so an entry with a bad package never also gets the
                // banner warning.
                !isPackageName(chosen.first) ->
                    warn += "$key[$i] names ${chosen.first}, which is not a package name; it can never match an app"
                // Only app_banners values are checked against the bundled names.
                key == "app_banners" && chosen.second !in BUNDLED_BANNERS ->
                    warn += "$key[$i] names ${chosen.second}, which is not a banner the launcher bundles " +
                        "(${BUNDLED_BANNERS.joinToString()}); the tile keeps its own art"
            }
        }

        // app_keys: keycode:package. Navigation keycodes are collected in navApps for the
        // warning after the list.
        fun appKey(i: Int, entry: String) {
            // An unknown KEYCODE_ name comes back as -1, which is not a navigation code, so it
            // passes with no warning.
            val chosen = appKeyEntry(entry)
            when {
                chosen == null -> warn += "app_keys[$i] is not keycode:package (190:com.google.android.youtube.tv); the launcher skips it"
                else -> {
                    if (!isPackageName(chosen.second)) warn += "app_keys[$i] names ${chosen.second}, which is not a package name; that button would do nothing"
                    // The same keycode may be added more than once; distinct removes repeats
                    // before the warning is built.
                    if (chosen.first in NAVIGATION_KEYCODES) navApps += chosen.first
                }
            }
        }

        // Warnings are appended in the order of these reads, which mostly follows KEY_ORDER, so
        // the report reads top to bottom.
        val dockApps = stringList("dock_apps")
        val fillDock = bool("fill_dock")
        val hiddenApps = stringList("hidden_apps")
        val liveTvPackage = str("live_tv_package")
        val liveTvAction = str("live_tv_action")
        val launchActions = stringArray("launch_actions", packageEntry("launch_actions", "action"))
        val appLabels = stringArray("app_labels", packageEntry("app_labels", "name"))
        val appBanners = stringArray("app_banners", packageEntry("app_banners", "banner_name"))
        val sourcePanelService = str("source_panel_service")
        val sourcePanelAction = str("source_panel_action")
        val inputAction = str("input_action")
        // Columns may be 1 to 8 and rows below the dock 0 to 3; decode, effective and encode use
        // the same bounds.
        val columns = int("columns", 1, 8)
        val rowsBelowDock = int("rows_below_dock", 0, 3)
        val animations = bool("animations")
        val advancedEffects = bool("advanced_effects")
        val shamsiDate = bool("shamsi_date")
        val greetingName = str("greeting_name")
        val moduleCards = bool("module_cards")
        val reducedMotion = bool("reduced_motion")
        val dockTitle = bool("dock_title")
        val dockRow = bool("dock_row")
        val reorderButton = bool("reorder_button")
        val vpnApp = str("vpn_app")
        val showHomeSettingsShortcut = bool("show_home_settings_shortcut")
        val showStats = bool("show_stats")
        val appLibrary = bool("app_library")

        // background_color exactly as the launcher reads it: an unknown name is the launcher
        // keeping black (a warning), and an empty one is the launcher crashing when Home starts
        // (a rejection).
        val background = o["background_color"]?.let { e ->
            if (e !is AValue.Str) {
                warn += "background_color is not a string; the launcher keeps black"
                // Leaves just the let, giving a null background rather than ending decode.
                return@let null
            }
            val s = e.v.javaTrim()
            // The stored value is the trimmed text, so the text that was parsed is the text encode
            // later checks.
            when (AndroidColor.parseColor(s)) {
                is AndroidColor.Parse.Ok -> s
                AndroidColor.Parse.Invalid -> {
                    warn += "background_color is not a colour the launcher knows; it keeps black"
                    null
                }
                // let is inline, so this return leaves decode itself; warnings gathered so far are
                // dropped along with the document.
                AndroidColor.Parse.Crash -> return DecodeResult.Rejected(
                    "background_color is empty: the launcher would crash when Home starts",
                )
            }
        }

        val skyIntensity = int("sky_intensity", 0, 100)
        val settingsKeyKeycodes = keycodes("settings_key_keycodes")
        // For example, [4, 4, 100] gives [4] and one warning naming keycode 4. The list itself is
        // still kept in the document.
        val settingsNav = settingsKeyKeycodes?.filter { it in NAVIGATION_KEYCODES }?.distinct()
        if (!settingsNav.isNullOrEmpty()) {
            warn += "settings_key_keycodes takes remote buttons the home screen needs (keycode " +
                settingsNav.joinToString(", ") + "): on Home they would open Settings instead of moving or choosing"
        }
        val settingsKeyPanel = bool("settings_key_panel")
        val inputKeyKeycodes = keycodes("input_key_keycodes")
        val inputNav = inputKeyKeycodes?.filter { it in NAVIGATION_KEYCODES }?.distinct()
        if (!inputNav.isNullOrEmpty()) {
            warn += "input_key_keycodes takes remote buttons every app needs (keycode " +
                inputNav.joinToString(", ") +
                "): with the launcher's input key service on, they would open the input switcher in any app"
        }
        // ::appKey both warns and fills navApps, so appNav must be computed after this line.
        val appKeys = stringArray("app_keys", ::appKey)
        val appNav = navApps.distinct()
        if (appNav.isNotEmpty()) {
            warn += "app_keys takes remote buttons every app needs (keycode " +
                appNav.joinToString(", ") + "): with the launcher's key services on, they would open an app in any app"
        }
        val cinematicHome = bool("cinematic_home")
        // Read inline instead of through bool so the warning can name what the launcher falls back
        // to.
        val wallpaper = when (val e = o["wallpaper"]) {
            null -> null
            is AValue.Bool -> e.v
            else -> null.also { warn += "wallpaper is not true or false; the launcher shows wallpaper.jpg if it is there" }
        }
        // Rotation minutes may be 0 to 1440 and dim 0 to 90; effective turns out-of-range values
        // into 0, not into defaults.
        val wallpaperRotationMinutes = int("wallpaper_rotation_minutes", 0, 1440)
        val wallpaperDim = int("wallpaper_dim", 0, 90)

        // festival, festival_until, greeting and accent_color are read as one by
        // LauncherFestival.parse, so a combination it refuses is explained here.
        val rawFestival = str("festival")
        val rawUntil = str("festival_until")
        val rawGreeting = str("greeting")
        val rawAccent = str("accent_color")
        // Absent keys are passed as "", mirroring effective. When all four keys are absent,
        // neither branch below adds a warning.
        if (LauncherFestival.parse(rawFestival ?: "", rawUntil ?: "", rawGreeting ?: "", rawAccent ?: "") == null) {
            when {
                // The first matching reason is reported. A present, short festival name is
                // therefore always blamed on festival_until, even when festival_until is missing.
                rawFestival != null && rawFestival.isEmpty() ->
                    warn += "festival is empty; the launcher shows no festival"
                // The length is measured on LauncherFestival.name of the text, not on the raw
                // string.
                rawFestival != null && LauncherFestival.name(rawFestival).length > 40 ->
                    warn += "festival is longer than 40 characters; the launcher shows no festival"
                rawFestival != null ->
                    warn += "festival_until is not a date like 2026-10-21; the launcher shows no festival"
                else -> listOf(
                    "festival_until" to rawUntil, "greeting" to rawGreeting, "accent_color" to rawAccent,
                ).filter { it.second != null }.forEach { warn += "${it.first} has no effect without a festival" }
            }
        } else if (!rawAccent.isNullOrEmpty() && LauncherFestival.parseColor(rawAccent) == 0) {
            warn += "accent_color is not a colour like #FFB23C; the launcher uses its diya gold"
        }

        // Shares `warn`, so race warnings join the same list, in document order.
        val raceCalendar = o["race_calendar"]?.let { readRaces(it, warn) }

        // Insertion order follows the document; encode sorts these keys anyway.
        val unknown = LinkedHashMap<String, JsonElement>()
        for ((k, v) in o) {
            if (k !in MODELLED) {
                unknown[k] = v.toJsonElement()
                // One warning per carried key; the value is kept as a JsonElement so encode can
                // write it back.
                warn += "unknown key $k; the launcher ignores it (carried as is)"
            }
        }

        // Festival texts are stored as read even when parse refused them, so encode writes back
        // what the user wrote.
        val config = LauncherConfigDoc(
            dockApps = dockApps,
            hiddenApps = hiddenApps,
            liveTvPackage = liveTvPackage,
            liveTvAction = liveTvAction,
            sourcePanelService = sourcePanelService,
            sourcePanelAction = sourcePanelAction,
            columns = columns,
            rowsBelowDock = rowsBelowDock,
            shamsiDate = shamsiDate,
            vpnApp = vpnApp,
            showHomeSettingsShortcut = showHomeSettingsShortcut,
            backgroundColor = background,
            wallpaper = wallpaper,
            unknown = unknown,
            inputAction = inputAction,
            moduleCards = moduleCards,
            fillDock = fillDock,
            animations = animations,
            advancedEffects = advancedEffects,
            greetingName = greetingName,
            reducedMotion = reducedMotion,
            dockTitle = dockTitle,
            dockRow = dockRow,
            reorderButton = reorderButton,
            showStats = showStats,
            appLibrary = appLibrary,
            skyIntensity = skyIntensity,
            settingsKeyKeycodes = settingsKeyKeycodes,
            settingsKeyPanel = settingsKeyPanel,
            festival = rawFestival,
            festivalUntil = rawUntil,
            greeting = rawGreeting,
            accentColor = rawAccent,
            launchActions = launchActions,
            appLabels = appLabels,
            appBanners = appBanners,
            inputKeyKeycodes = inputKeyKeycodes,
            appKeys = appKeys,
            cinematicHome = cinematicHome,
            wallpaperRotationMinutes = wallpaperRotationMinutes,
            wallpaperDim = wallpaperDim,
            raceCalendar = raceCalendar,
        )
        // Ok is returned even with warnings; only the reject paths above withhold the document.
        return DecodeResult.Ok(config, warn)
    }

    // Splits on the first '=', both sides trimmed; null unless both are non-empty.
    fun packageMapEntry(entry: String): Pair<String, String>? {
        val eq = entry.indexOf('=')
        // eq <= 0 covers both a missing '=' and one at index 0, as in "=value".
        if (eq <= 0) return null
        val pkg = entry.substring(0, eq).javaTrim()
        // Only the first '=' splits, so "com.a=b=c" gives ("com.a", "b=c"), while " =x" trims to
        // an empty package and gives null.
        val value = entry.substring(eq + 1).javaTrim()
        return if (pkg.isNotEmpty() && value.isNotEmpty()) pkg to value else null
    }

    // keycode:package, the keycode as digits (above 0) or a KEYCODE_ name.
    fun appKeyEntry(entry: String): Pair<Int, String>? {
        // A limit of 2 keeps any further ':' in the package side, for example "190:a:b" gives
        // (190, "a:b").
        val parts = entry.split(":", limit = 2)
        if (parts.size != 2 || parts[1].javaTrim().isEmpty()) return null
        val key = parts[0].javaTrim()
        val code = if (DIGITS.matches(key)) {
            // "0:pkg" gives null, and "190:pkg" gives (190, "pkg").
            key.toInt().takeIf { it > 0 } ?: return null
        } else {
            if (!KEY_NAME.matches(key)) return null
            // A well-formed name outside NAVIGATION_KEY_NAMES reads as -1 rather than null, so the
            // entry still parses.
            NAVIGATION_KEY_NAMES[key] ?: -1
        }
        return code to parts[1].javaTrim()
    }

    // race_calendar: a race is kept with the sessions that have a name and a readable start,
    // names upper-cased and sessions in time order; a race left with none is dropped.
    private fun readRaces(v: AValue, w: MutableList<String>): List<LauncherRace>? {
        // A non-list gives null, but a list whose races are all dropped gives an empty list.
        if (v !is AValue.Arr) {
            w += "race_calendar is not a list; the launcher shows no race weekends"
            return null
        }
        val out = mutableListOf<LauncherRace>()
        v.items.forEachIndexed { i, item ->
            val race = item as? AValue.Obj
            val sessions = race?.map?.get("sessions") as? AValue.Arr
            if (race != null && sessions != null) {
                val kept = mutableListOf<Pair<Instant, LauncherRaceSession>>()
                sessions.items.forEachIndexed { j, s ->
                    val session = s as? AValue.Obj
                    // The session name is trimmed but the start text is not, so a start with
                    // padding fails Instant.parse.
                    val name = session?.map?.get("name").androidOptString("").javaTrim()
                    val start = session?.map?.get("start").androidOptString("")
                    // parseInstant is tried only for an object with a non-empty name, so a single
                    // null covers every reason to drop the session.
                    val at = if (session != null && name.isNotEmpty()) parseInstant(start) else null
                    if (at == null) {
                        w += "race_calendar[$i].sessions[$j] has no name or no start time the launcher reads; it is left out"
                    } else {
                        // The name is upper-cased and the start rewritten in Instant.toString
                        // form; the Instant is kept alongside for sorting.
                        kept += at to LauncherRaceSession(name.uppercase(), at.toString())
                    }
                }
                if (kept.isEmpty()) {
                    w += "race_calendar[$i] has no session the launcher can count down to; it is left out"
                } else {
                    // Missing race fields fall back to round 0, name "Grand Prix" and place "".
                    out += LauncherRace(
                        round = race.map["round"].androidOptInt(0),
                        name = race.map["name"].androidOptString("Grand Prix").javaTrim(),
                        place = race.map["place"].androidOptString("").javaTrim(),
                        sessions = kept.sortedBy { it.first }.map { it.second },
                    )
                }
            } else {
                // Each dropped race is warned about by index, and later items are still read.
                w += "race_calendar[$i] is not a race with a sessions list; the launcher leaves it out"
            }
        }
        return out
    }

    /**
     * Only DateTimeParseException is caught, so any text Instant.parse refuses gives null.
     */
    fun parseInstant(s: String): Instant? = try {
        Instant.parse(s)
    } catch (e: DateTimeParseException) {
        null
    }

    // The races as readRaces would keep them.
    private fun normalRaces(races: List<LauncherRace>): List<LauncherRace> = races.mapNotNull { r ->
        val sessions = r.sessions.mapNotNull { s ->
            val name = s.name.javaTrim()
            parseInstant(s.start)?.takeIf { name.isNotEmpty() }?.let {
                it to LauncherRaceSession(name.uppercase(), it.toString())
            }
        }.sortedBy { it.first }.map { it.second }
        // Unlike readRaces, a blank race name is kept as is, not replaced by "Grand Prix".
        if (sessions.isNotEmpty()) LauncherRace(r.round, r.name.javaTrim(), r.place.javaTrim(), sessions) else null
    }

    /**
     * Entries that packageMapEntry refuses drop out silently, and a repeated package keeps its
     * last value, so ["a=x", "a=y"] gives {a=y}.
     */
    private fun packageMap(entries: List<String>): Map<String, String> =
        entries.map { it.javaTrim() }.filter { it.isNotEmpty() }.mapNotNull(::packageMapEntry).toMap()

    /**
     * Each value is range-checked again because a document need not come from decode; a value out
     * of range falls back to the default, not to a clamp.
     */
    fun effective(doc: LauncherConfigDoc?, defaults: EffectiveConfig): EffectiveConfig {
        if (doc == null) {
            // With no document, only three defaults are clamped: a default of 0 columns becomes 1,
            // and a sky intensity of 150 becomes 100.
            return defaults.copy(
                columns = maxOf(1, defaults.columns),
                rowsBelowDock = maxOf(0, defaults.rowsBelowDock),
                skyIntensity = defaults.skyIntensity.coerceIn(0, 100),
            )
        }

        // Trims each entry and drops blanks, the same filtering packageMap applies before
        // splitting.
        fun texts(l: List<String>) = l.map { it.javaTrim() }.filter { it.isNotEmpty() }

        // A refused combination gives null, so every festival field below resolves to "" or 0.
        val fest = LauncherFestival.parse(
            doc.festival ?: "", doc.festivalUntil ?: "", doc.greeting ?: "", doc.accentColor ?: "",
        )
        // The OR forces full alpha, so a parsed 0x00336699 becomes 0xFF336699; a colour that does
        // not parse falls back to the default.
        val bg = doc.backgroundColor?.let {
            (AndroidColor.parseColor(it.javaTrim()) as? AndroidColor.Parse.Ok)?.argb?.or(0xFF000000.toInt())
        }
        // Arguments are positional, so their order must match the EffectiveConfig constructor, as
        // BUILT_IN does.
        return EffectiveConfig(
            doc.dockApps?.map { it.value } ?: defaults.dockApps,
            doc.hiddenApps?.map { it.value } ?: defaults.hiddenApps,
            doc.liveTvPackage?.javaTrim() ?: defaults.liveTvPackage,
            doc.liveTvAction?.javaTrim() ?: defaults.liveTvAction,
            doc.sourcePanelService?.javaTrim() ?: defaults.sourcePanelService,
            doc.sourcePanelAction?.javaTrim() ?: defaults.sourcePanelAction,
            maxOf(1, doc.columns?.takeIf { it in 1..8 } ?: defaults.columns),
            maxOf(0, doc.rowsBelowDock?.takeIf { it in 0..3 } ?: defaults.rowsBelowDock),
            doc.shamsiDate ?: defaults.shamsiDate,
            doc.vpnApp?.javaTrim() ?: defaults.vpnApp,
            doc.showHomeSettingsShortcut ?: defaults.showHomeSettingsShortcut,
            bg ?: defaults.backgroundColorArgb,
            doc.wallpaper ?: defaults.wallpaper,
            doc.inputAction?.javaTrim() ?: defaults.inputAction,
            doc.moduleCards ?: defaults.moduleCards,
            doc.fillDock ?: defaults.fillDock,
            doc.animations ?: defaults.animations,
            doc.advancedEffects ?: defaults.advancedEffects,
            doc.greetingName?.javaTrim() ?: defaults.greetingName,
            doc.reducedMotion ?: defaults.reducedMotion,
            doc.dockTitle ?: defaults.dockTitle,
            doc.dockRow ?: defaults.dockRow,
            doc.reorderButton ?: defaults.reorderButton,
            doc.showStats ?: defaults.showStats,
            doc.appLibrary ?: defaults.appLibrary,
            (doc.skyIntensity?.takeIf { it in 0..100 } ?: defaults.skyIntensity).coerceIn(0, 100),
            doc.settingsKeyKeycodes?.takeIf { l -> l.all { it >= 1 } } ?: defaults.settingsKeyKeycodes,
            doc.settingsKeyPanel ?: defaults.settingsKeyPanel,
            fest?.name ?: "",
            fest?.until?.toString() ?: "",
            fest?.greeting ?: "",
            fest?.accent ?: 0,
            doc.launchActions?.let(::packageMap) ?: defaults.launchActions,
            doc.appLabels?.let(::packageMap) ?: defaults.appLabels,
            doc.appBanners?.let(::packageMap) ?: defaults.appBanners,
            doc.inputKeyKeycodes?.takeIf { l -> l.all { it >= 1 } } ?: defaults.inputKeyKeycodes,
            doc.appKeys?.let(::texts) ?: defaults.appKeys,
            doc.cinematicHome ?: defaults.cinematicHome,
            doc.wallpaperRotationMinutes?.takeIf { it in 0..1440 } ?: 0,
            doc.wallpaperDim?.takeIf { it in 0..90 } ?: 0,
            doc.raceCalendar?.let(::normalRaces) ?: emptyList(),
        )
    }

    // Writes [doc] in KEY_ORDER, then the carried keys sorted; refuses anything the launcher
    // would read differently from what the document says.
    fun encode(doc: LauncherConfigDoc): ByteArray {
        // Requires already trimmed text; "" passes, as decode can store an empty string.
        fun canonicalString(key: String, v: String?) {
            require(v == null || v == v.javaTrim()) { "$key has leading or trailing whitespace the launcher would trim" }
        }

        // Each entry must be non-empty and trimmed, because decode would trim it or skip it; its
        // content, such as a missing '=', is not checked here.
        fun canonicalTexts(key: String, l: List<String>?) {
            l?.forEach {
                require(it.isNotEmpty() && it == it.javaTrim()) { "$key holds '$it', which the launcher would trim or skip" }
            }
        }

        // Writes a package list as a JSON array of quoted names, for example ["a", "b"].
        fun list(v: List<PackageName>) = v.joinToString(", ", "[", "]") { quote(it.value) }

        fun texts(v: List<String>) = v.joinToString(", ", "[", "]") { quote(it) }

        // Writes races with keys in a fixed order: round, name, place, sessions.
        fun raceList(v: List<LauncherRace>) = v.joinToString(", ", "[", "]") { r ->
            "{\"round\": ${r.round}, \"name\": ${quote(r.name)}, \"place\": ${quote(r.place)}, \"sessions\": " +
                r.sessions.joinToString(", ", "[", "]") {
                    "{\"name\": ${quote(it.name)}, \"start\": ${quote(it.start)}}"
                } + "}"
        }

        // A modelled key inside unknown would be written twice, so it is refused.
        for (k in doc.unknown.keys) require(k !in MODELLED) { "unknown carries the modelled key $k" }
        canonicalString("live_tv_package", doc.liveTvPackage)
        canonicalString("live_tv_action", doc.liveTvAction)
        canonicalString("source_panel_service", doc.sourcePanelService)
        canonicalString("source_panel_action", doc.sourcePanelAction)
        canonicalString("input_action", doc.inputAction)
        canonicalString("vpn_app", doc.vpnApp)
        canonicalString("greeting_name", doc.greetingName)
        canonicalString("festival", doc.festival)
        canonicalString("festival_until", doc.festivalUntil)
        canonicalString("greeting", doc.greeting)
        canonicalString("accent_color", doc.accentColor)
        // These bounds match decode's, so decoding the output keeps every number.
        doc.columns?.let { require(it in 1..8) { "columns $it is outside 1 to 8" } }
        doc.rowsBelowDock?.let { require(it in 0..3) { "rows_below_dock $it is outside 0 to 3" } }
        doc.skyIntensity?.let { require(it in 0..100) { "sky_intensity $it is outside 0 to 100" } }
        doc.settingsKeyKeycodes?.let { l ->
            require(l.all { it >= 1 }) { "settings_key_keycodes holds a keycode below 1, so the launcher would ignore the list" }
        }
        doc.backgroundColor?.let {
            // The text must be trimmed and must parse Ok, so an empty or unknown colour is refused
            // here instead of reaching the launcher.
            require(it == it.javaTrim() && AndroidColor.parseColor(it) is AndroidColor.Parse.Ok) {
                "background_color '$it' is not a colour the launcher reads"
            }
        }
        canonicalTexts("launch_actions", doc.launchActions)
        canonicalTexts("app_labels", doc.appLabels)
        canonicalTexts("app_banners", doc.appBanners)
        canonicalTexts("app_keys", doc.appKeys)
        doc.inputKeyKeycodes?.let { l ->
            require(l.all { it >= 1 }) { "input_key_keycodes holds a keycode below 1, so the launcher would ignore the list" }
        }
        doc.wallpaperRotationMinutes?.let { require(it in 0..1440) { "wallpaper_rotation_minutes $it is outside 0 to 1440" } }
        doc.wallpaperDim?.let { require(it in 0..90) { "wallpaper_dim $it is outside 0 to 90" } }
        // The list must already be in the form normalRaces gives, with upper-case names, canonical
        // sorted starts and no empty races.
        doc.raceCalendar?.let { races ->
            require(normalRaces(races) == races) {
                "race_calendar is not as the launcher keeps it (a race without sessions, a blank or lower-case session name, an unreadable or unsorted start)"
            }
        }

        val entries = ArrayList<Pair<String, String>>()
        // The when must cover every KEY_ORDER entry; a key added without a branch reaches error()
        // on each encode.
        for (key in KEY_ORDER) {
            val value: String? = when (key) {
                "dock_apps" -> doc.dockApps?.let(::list)
                "fill_dock" -> doc.fillDock?.toString()
                "hidden_apps" -> doc.hiddenApps?.let(::list)
                "live_tv_package" -> doc.liveTvPackage?.let(::quote)
                "live_tv_action" -> doc.liveTvAction?.let(::quote)
                "launch_actions" -> doc.launchActions?.let(::texts)
                "app_labels" -> doc.appLabels?.let(::texts)
                "app_banners" -> doc.appBanners?.let(::texts)
                "source_panel_service" -> doc.sourcePanelService?.let(::quote)
                "source_panel_action" -> doc.sourcePanelAction?.let(::quote)
                "input_action" -> doc.inputAction?.let(::quote)
                "columns" -> doc.columns?.toString()
                "rows_below_dock" -> doc.rowsBelowDock?.toString()
                "animations" -> doc.animations?.toString()
                "advanced_effects" -> doc.advancedEffects?.toString()
                "shamsi_date" -> doc.shamsiDate?.toString()
                "greeting_name" -> doc.greetingName?.let(::quote)
                "module_cards" -> doc.moduleCards?.toString()
                "reduced_motion" -> doc.reducedMotion?.toString()
                "dock_title" -> doc.dockTitle?.toString()
                "dock_row" -> doc.dockRow?.toString()
                "reorder_button" -> doc.reorderButton?.toString()
                "vpn_app" -> doc.vpnApp?.let(::quote)
                "show_home_settings_shortcut" -> doc.showHomeSettingsShortcut?.toString()
                "show_stats" -> doc.showStats?.toString()
                "app_library" -> doc.appLibrary?.toString()
                "background_color" -> doc.backgroundColor?.let(::quote)
                "sky_intensity" -> doc.skyIntensity?.toString()
                "settings_key_keycodes" -> doc.settingsKeyKeycodes?.joinToString(", ", "[", "]")
                "settings_key_panel" -> doc.settingsKeyPanel?.toString()
                "input_key_keycodes" -> doc.inputKeyKeycodes?.joinToString(", ", "[", "]")
                "app_keys" -> doc.appKeys?.let(::texts)
                "cinematic_home" -> doc.cinematicHome?.toString()
                "wallpaper" -> doc.wallpaper?.toString()
                "wallpaper_rotation_minutes" -> doc.wallpaperRotationMinutes?.toString()
                "wallpaper_dim" -> doc.wallpaperDim?.toString()
                "festival" -> doc.festival?.let(::quote)
                "festival_until" -> doc.festivalUntil?.let(::quote)
                "greeting" -> doc.greeting?.let(::quote)
                "accent_color" -> doc.accentColor?.let(::quote)
                "race_calendar" -> doc.raceCalendar?.let(::raceList)
                else -> error("no field for $key")
            }
            // A null field means the key is left out, so the launcher uses its own default.
            if (value != null) entries += key to value
        }
        // Sorted in String's natural order, so the output does not depend on the map's order.
        for (k in doc.unknown.keys.filter { it !in KEY_ORDER }.sorted()) {
            entries += k to element(doc.unknown.getValue(k))
        }
        // One key per line with two-space indent, and a final newline; a document with nothing set
        // becomes "{}\n".
        val text = if (entries.isEmpty()) {
            "{}\n"
        } else {
            entries.joinToString(",\n", "{\n", "\n}\n") { (k, v) -> "  ${quote(k)}: $v" }
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The cap is checked after encoding, so text inside the limit can still exceed it once
        // multi-byte UTF-8 is counted.
        require(bytes.size <= MAX_BYTES) { "encoded config is ${bytes.size} bytes, over the launcher's 64 KB cap" }
        return bytes
    }

    private fun element(e: JsonElement): String = when (e) {
        is JsonNull -> "null"
        is JsonPrimitive -> when {
            // String primitives go through quote so they are escaped the same way as modelled
            // strings.
            e.isString -> quote(e.content)
            e.content == "true" || e.content == "false" -> e.content
            // Any other content must be true, false or a JSON number; anything else throws instead
            // of writing text the launcher cannot read.
            NUMBER.matches(e.content) -> e.content
            else -> throw IllegalArgumentException(
                "carried value ${e.content} is not a finite JSON number, boolean or null",
            )
        }
        is JsonArray -> e.joinToString(", ", "[", "]") { element(it) }
        is JsonObject -> e.entries.joinToString(", ", "{", "}") { (k, v) -> "${quote(k)}: ${element(v)}" }
    }

    private fun hex4(c: Char): String = "\\u" + c.code.toString(16).padStart(4, '0')

    // A JSON string literal; a lone surrogate is escaped so the UTF-8 output stays lossless.
    fun quote(s: String): String {
        val b = StringBuilder(s.length + 2).append('"')
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '"' -> b.append("\\\"")
                c == '\\' -> b.append("\\\\")
                c == '\n' -> b.append("\\n")
                c == '\r' -> b.append("\\r")
                c == '\t' -> b.append("\\t")
                c < ' ' -> b.append(hex4(c))
                // A valid pair is copied raw and the index skips the low half, so UTF-8 encodes it
                // as one four-byte character.
                c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate() -> {
                    b.append(c).append(s[i + 1])
                    i++
                }
                c.isSurrogate() -> b.append(hex4(c))
                else -> b.append(c)
            }
            i++
        }
        return b.append('"').toString()
    }
}
