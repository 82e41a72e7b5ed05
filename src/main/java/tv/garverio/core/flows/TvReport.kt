/*
 * Builds plain-text reports from a snapshot read from the TV: a full report, a compact one and a
 * problem report that ends with a diagnostics log. Each entry point writes a title and the app and
 * phone header, then hands the snapshot to appendTv with a Packages mode that decides how system
 * apps are listed. Only this app and system packages are ever named; other apps appear only as
 * counts or as the NOT_NAMED placeholder. platformOf, tvName and androidLine are public and use
 * the same cleaning. Each report is trimmed and ends with exactly one newline.
 */
package tv.garverio.core.flows

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import tv.garverio.core.model.Component
import tv.garverio.core.model.EnabledState
import tv.garverio.core.model.HomeClaimant
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.SnapshotReason

/**
 * The text reports the app writes, as pure functions over a snapshot read from the TV.
 */
object TvReport {

    /**
     * Printed in place of a component whose package is neither this app nor a system package.
     */
    const val NOT_NAMED: String = "an app you installed (not named)"
    /**
     * Line width for grouped lists; a single name longer than this still gets its own line,
     * unbroken.
     */
    const val WRAP: Int = 100
    /**
     * Fixed to UTC, so the printed day does not depend on the phone's time zone; only the date is
     * shown, never the time.
     */
    private val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        .withZone(ZoneOffset.UTC)

    /** The TV report, one line per system app. */
    fun text(input: TvReportInput): String =
        buildString {
            appendLine("GarveRioTV.AI: TV report")
            appendHeader(input.about)
            // LINES prints one system app per line; the trailing trimEnd plus "\n" strips the
            // blank lines that sections leave behind.
            appendTv(input, Packages.LINES)
        }.trimEnd() + "\n"

    /**
     * Same sections as [text], system apps grouped by state with names wrapped into
     * paragraph lines instead of one per line.
     */
    fun compact(input: TvReportInput): String =
        buildString {
            appendLine("GarveRioTV.AI: TV report")
            appendHeader(input.about)
            appendTv(input, Packages.GROUPED)
        }.trimEnd() + "\n"

    /**
     * The problem report: header and TV snapshot when there is one, then the diagnostics
     * log. [input] may be null when nothing was read from the TV.
     */
    fun problem(about: AppAbout, input: TvReportInput?, log: String): String =
        buildString {
            appendLine("GarveRioTV.AI: problem report")
            appendHeader(about)
            // With no snapshot, the blank line keeps the same section spacing that appendTv
            // produces; NONE mode gives only app counts.
            if (input != null) appendTv(input, Packages.NONE) else appendLine().appendLine("TV: none read yet")
            appendLine()
            appendLine("Diagnostics log (addresses, serial numbers, keys and codes removed)")
            // The log is trimmed so that only the report's final newline ends the text.
            append(log.trimEnd())
        }.trimEnd() + "\n"

    private fun StringBuilder.appendHeader(about: AppAbout) {
        appendLine("App: ${about.appLine.cleanOrUnknown()}")
        appendLine("Phone: ${about.phoneLine.cleanOrUnknown()}")
    }

    private fun StringBuilder.appendTv(input: TvReportInput, packages: Packages) {
        val s = input.snapshot
        val f = s.facts
        appendLine()
        appendLine("TV")
        appendLine("Brand: ${f.brand.cleanOrUnknown()}")
        appendLine("Manufacturer: ${f.manufacturer.cleanOrUnknown()}")
        appendLine("Model: ${f.model.cleanOrUnknown()}")
        appendLine("Device: ${f.device.cleanOrUnknown()}")
        appendLine("Android: ${f.release.cleanOrUnknown()} (SDK ${f.sdk})")
        // The fingerprint is flattened to one line before scrubbing; an empty result prints
        // "unknown".
        appendLine("Build: ${Scrub.text(f.fingerprint.oneLine(), false).ifEmpty { "unknown" }}")
        appendLine("Google Play services: ${if (f.hasGms) "yes" else "no"}")
        appendLine("Home screen it came with: ${platformOf(s)}")
        appendLine("Read from the TV: ${DAY.format(Instant.ofEpochMilli(s.takenAtMs))}" +
            if (s.reason == SnapshotReason.BASELINE) ", before any change" else "")

        appendLine()
        appendLine("Matching")
        appendLine("Profile: ${LogCodes.profile(input.profile)}")
        // A null home record prints "not recorded"; otherwise its leading "home switch " text is
        // dropped.
        appendLine("Home switch: ${input.home?.line?.removePrefix("home switch ") ?: "not recorded"}")

        appendLine()
        appendLine("Home screen")
        appendLine("Resolves to: ${s.home.resolved?.named(s) ?: "nothing (or the chooser)"}")
        // Order is highest priority first, then named before unnamed within a priority. Unnamed
        // claimants all sort by "", so the stable sort keeps their read order and leaks nothing.
        // For example, priorities 2, 1 (unnamed) and 1 (named) print as 2, 1 named, 1 unnamed.
        val claimants = s.home.claimants.sortedWith(
            compareByDescending<HomeClaimant> { it.priority }
                .thenBy { if (s.nameable(it.component.pkg)) 0 else 1 }
                .thenBy { if (s.nameable(it.component.pkg)) it.component.flat else "" },
        )
        if (claimants.isEmpty()) appendLine("Claimants: none")
        claimants.forEach { appendLine("Claimant: ${it.component.named(s)} priority ${it.priority}") }

        // System apps are sorted by package name. The "other" count is every remaining package.
        val system = s.packages.filterValues { it.system }.toSortedMap(compareBy { it.value })
        val others = s.packages.size - system.size

        appendLine()
        when (packages) {
            Packages.LINES -> {
                appendLine("System apps (${system.size})")
                system.forEach { (pkg, st) ->
                    val ours = if (pkg in input.switchedOffByApp) ", switched off by this app" else ""
                    // In this mode the suffix follows switchedOffByApp alone, even if the TV now
                    // shows the app as on.
                    appendLine("${pkg.value} ${st.enabled.state()}$ours")
                }
                appendLine()
                appendLine("Other apps: $others (not named)")
            }

            Packages.GROUPED -> {
                appendLine("System apps (${system.size})")
                // Ours first, then by the TV's own state.
                fun off(e: EnabledState) = e == EnabledState.DISABLED_USER || e == EnabledState.DISABLED
                // A linked map keeps this insertion order, so groups always print in this order;
                // empty groups are skipped.
                val groups = linkedMapOf(
                    // Ours: off by us now, whatever the TV calls that state.
                    "Switched off by this app" to mutableListOf<String>(),
                    "Off, disabled-user" to mutableListOf<String>(),
                    "Off, disabled" to mutableListOf<String>(),
                    "On, enabled" to mutableListOf<String>(),
                    "On, default" to mutableListOf<String>(),
                )
                system.forEach { (pkg, st) ->
                    val group = when {
                        // An app this app switched off that is on again falls through to the group
                        // for its current TV state.
                        pkg in input.switchedOffByApp && off(st.enabled) -> "Switched off by this app"
                        st.enabled == EnabledState.DISABLED_USER -> "Off, disabled-user"
                        st.enabled == EnabledState.DISABLED -> "Off, disabled"
                        st.enabled == EnabledState.ENABLED -> "On, enabled"
                        else -> "On, default"
                    }
                    // getValue cannot miss, because every branch above returns one of the map's
                    // keys.
                    groups.getValue(group).add(pkg.value)
                }
                groups.forEach { (label, names) ->
                    if (names.isNotEmpty()) {
                        appendLine("$label (${names.size}):")
                        wrap(names, WRAP).forEach { appendLine(it) }
                        appendLine()
                    }
                }
                // With no system apps no group prints its trailing blank line, so one is added
                // here.
                if (system.isEmpty()) appendLine()
                appendLine("Other apps: $others (not named)")
            }

            Packages.NONE -> appendLine("Apps: ${system.size} system, $others other")
        }
    }

    /** Greedy wrap of comma-separated names, starting a new line before one would pass [width] characters. */
    private fun wrap(names: List<String>, width: Int): List<String> {
        // Each name but the last gets a comma. With width 10 and names ab, cdef, ghij: "ab, cdef,"
        // is 9 characters, and adding " ghij" would make 14, so the result is ["ab, cdef,",
        // "ghij"]. An empty list gives no lines.
        val lines = mutableListOf<String>()
        var line = StringBuilder()
        names.forEachIndexed { i, raw ->
            val name = if (i < names.lastIndex) "$raw," else raw
            // The isNotEmpty guard makes the first name on a line always fit, whatever its length.
            if (line.isNotEmpty() && line.length + 1 + name.length > width) {
                lines.add(line.toString())
                line = StringBuilder()
            }
            if (line.isNotEmpty()) line.append(' ')
            line.append(name)
        }
        if (line.isNotEmpty()) lines.add(line.toString())
        return lines
    }

    /** Only this app and system packages are named; other apps never are. */
    private fun Snapshot.nameable(pkg: PackageName): Boolean =
        pkg == Launcher.pkg || packages[pkg]?.system == true

    /**
     * Prints the flat component name only for nameable packages.
     */
    private fun Component.named(s: Snapshot): String = if (s.nameable(pkg)) flat else NOT_NAMED

    private fun EnabledState.state(): String =
        when (this) {
            EnabledState.ENABLED -> "enabled"
            EnabledState.DEFAULT -> "default"
            EnabledState.DISABLED_USER -> "disabled-user"
            EnabledState.DISABLED -> "disabled"
        }

    /**
     * Control characters and whitespace become spaces, so a value cannot break the report's line
     * layout.
     */
    private fun String.oneLine(): String =
        map { if (it.isISOControl() || it.isWhitespace()) ' ' else it }.joinToString("").trim()

    /**
     * LogCodes.clean is capped at 120 characters; an empty result becomes "unknown".
     */
    private fun String.cleanOrUnknown(): String = LogCodes.clean(this, 120).ifEmpty { "unknown" }

    /** Inferred from the platform itself: headline packages first, then who claims HOME. */
    fun platformOf(s: Snapshot): String = buildString {
        // The first matching rule wins. Amazon is checked first, case-insensitively. The newer
        // Google TV launcher is checked before Leanback, so a TV with both reports Google TV. HOME
        // claimants are checked only when no headline package is present.
        val f = s.facts
        fun has(p: String) = s.packages.keys.any { it.value == p }
        val claimants = s.home.claimants.map { it.component.pkg.value }
        when {
            f.manufacturer.equals("Amazon", true) || f.brand.equals("Amazon", true) ||
                f.model.startsWith("AFT", true) || has("com.amazon.tv.launcher") ||
                has("com.amazon.firehomestarter") -> append("Fire TV")
            has("com.google.android.apps.tv.launcherx") -> append("Google TV")
            has("com.google.android.tvlauncher") || has("com.google.android.leanbacklauncher") ->
                append("Android TV (Leanback)")
            claimants.any {
                it == Launcher.pkg.value || it.startsWith("com.google.") ||
                    it.startsWith("com.android.") || it.contains("setupwraith")
            } -> append("The maker's own launcher")
            else -> append("Not sure")
        }
    }

    /** Brand and model, without the brand twice when the model already starts with it. */
    fun tvName(s: Snapshot): String {
        val brand = s.facts.brand.cleanOrUnknown()
        val model = s.facts.model.cleanOrUnknown()
        // Brand "TCL" with model "55C" gives "TCL 55C"; brand "Sony" with model "SONY XR-55" gives
        // "SONY XR-55". If both are unknown, the result is a single "unknown".
        return if (model.startsWith(brand, ignoreCase = true)) model else "$brand $model"
    }

    /** The build release and the part of the fingerprint that names the build, cleaned. */
    fun androidLine(s: Snapshot): String {
        // Takes the text after the first colon, then its second slash-separated piece. For
        // "a/b/c:11/RP1A.1/7:user/keys" the build part is "RP1A.1". If that piece is missing or
        // cleans to empty, only "Android <release>" is returned.
        val build = s.facts.fingerprint.split(':').getOrNull(1)?.split('/')?.getOrNull(1)
            ?.let { LogCodes.clean(it, 40) }?.takeIf { it.isNotEmpty() }
        return listOfNotNull(
            "Android ${s.facts.release.cleanOrUnknown()}",
            build,
        ).joinToString(", ")
    }

    /** How a report lists the system apps. */
    private enum class Packages { NONE, LINES, GROUPED }

}
