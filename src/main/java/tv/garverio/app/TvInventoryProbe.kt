/*
 * Builds a snapshot of a TV device's packages and of which packages fill system roles (home
 * screen, keyboard, screensaver, accessibility, TV inputs), by running shell commands through the
 * injected execute function and parsing their text output. inspect queries each item in a fixed
 * order through read, which tries each alternative command until one reply both passes the checks
 * in reply and parses. Each result is a Reading holding the value, or null when unknown. Report
 * combines the readings into the set of packages to protect and a flag saying whether every role
 * reading is known. dumpRead and packageDump are instance state that inspect resets and providers
 * fills, so the package dump is shared by the provider lookups of one inspection.
 */
package tv.garverio.app

import java.util.concurrent.CancellationException

class TvInventoryProbe(
    private val execute: suspend (String) -> Reply,
) {
    /**
     * Raw result of one command; reply accepts it only with exit 0, truncated false and no failure
     * text.
     */
    data class Reply(
        val exit: Int,
        val stdout: String,
        val stderr: String = "",
        val truncated: Boolean = false,
    )

    /**
     * known depends only on value, so command can be set while value is null, as in the dump
     * fallback of providers.
     */
    data class Reading<T>(val value: T?, val command: String? = null) {
        val known: Boolean get() = value != null
    }

    data class Report(
        val installed: Reading<Set<String>>,
        val disabled: Reading<Set<String>>,
        val system: Reading<Set<String>>,
        val homes: Reading<Set<String>>,
        val currentHome: Reading<Set<String>>,
        val keyboards: Reading<Set<String>>,
        val currentKeyboard: Reading<Set<String>>,
        val dreamProviders: Reading<Set<String>>,
        val selectedDreams: Reading<Set<String>>,
        val activeDreams: Reading<Set<String>>,
        val screensaverEnabled: Reading<Boolean>,
        val accessibility: Reading<Set<String>>,
        val accessibilityProviders: Reading<Set<String>>,
        val tvInputs: Reading<Set<String>>,
    ) {
        /**
         * Unknown readings add nothing here, so this set can be incomplete unless rolesComplete is
         * true; for example "com.example.tv/.Launcher" becomes "com.example.tv".
         */
        val protectedPackages: Set<String>
            get() = listOf(
                homes,
                currentHome,
                keyboards,
                currentKeyboard,
                dreamProviders,
                selectedDreams,
                activeDreams,
                accessibility,
                accessibilityProviders,
                tvInputs,
            ).flatMap { it.value.orEmpty() }
                .map { it.substringBefore('/') }
                .toSet()

        /**
         * disabled, system and screensaverEnabled are not part of this check.
         */
        val rolesComplete: Boolean
            get() = listOf(
                installed,
                homes,
                currentHome,
                keyboards,
                currentKeyboard,
                dreamProviders,
                selectedDreams,
                activeDreams,
                accessibility,
                accessibilityProviders,
                tvInputs,
            ).all { it.known }
    }

    suspend fun inspect(): Report {
        // Reset so this inspection fetches its own dump instead of reusing one from an earlier
        // call.
        dumpRead = false
        // An empty installed list counts as a failed read, while the disabled and system lists may
        // be empty.
        val installed = read(listOf("pm list packages")) { packageList(it, allowEmpty = false) }
        val disabled = read(listOf("pm list packages -d")) { packageList(it, allowEmpty = true) }
        val system = read(listOf("pm list packages -s")) { packageList(it, allowEmpty = true) }
        val home = "-a android.intent.action.MAIN -c android.intent.category.HOME"
        // The cmd form is tried first, and the pm form runs only when the first reply is rejected
        // or fails to parse.
        val homes = read(
            listOf("cmd package query-activities --brief $home", "pm query-activities --brief $home"),
        ) { componentList(it, allowEmpty = false) }
        val currentHome = read(
            listOf("cmd package resolve-activity --brief $home", "pm resolve-activity --brief $home"),
        ) { componentList(it, allowEmpty = false) }
        val keyboardResult = read(listOf("ime list -a -s")) { componentList(it, allowEmpty = false) }
        // The input_method dump is queried only when ime list gives no usable answer.
        val keyboards = if (keyboardResult.known) {
            keyboardResult
        } else {
            read(listOf("dumpsys input_method"), ::inputMethodsDump)
        }
        val currentKeyboard = read(listOf("settings get secure default_input_method"), ::selectedComponents)
        val selectedDreams = read(listOf("settings get secure screensaver_components"), ::selectedComponents)
        // Anything other than "1" or "0", such as "null" for an unset setting, leaves the reading
        // unknown.
        val screensaverEnabled = read(listOf("settings get secure screensaver_enabled")) { text ->
            when (text.trim()) {
                "1" -> true
                "0" -> false
                else -> null
            }
        }
        val dreamProviders = providers("android.service.dreams.DreamService")
        val activeDreams = read(listOf("dumpsys dreams"), ::activeDreams)
        // Empty output is accepted here, so an empty setting reads as no enabled services.
        val accessibility = read(listOf("settings get secure enabled_accessibility_services")) { text ->
            selectedComponents(text, allowEmpty = true)
        }
        val accessibilityProviders = providers("android.accessibilityservice.AccessibilityService")
        val tvInputs = providers("android.media.tv.TvInputService")
        return Report(
            installed,
            disabled,
            system,
            homes,
            currentHome,
            keyboards,
            currentKeyboard,
            dreamProviders,
            selectedDreams,
            activeDreams,
            screensaverEnabled,
            accessibility,
            accessibilityProviders,
            tvInputs,
        )
    }

    private suspend fun reply(command: String): String? = try {
        // stdout and stderr are joined with a newline so the line-anchored failure pattern checks
        // both streams.
        execute(command).takeIf {
            it.exit == 0 &&
                !it.truncated &&
                !failure.containsMatchIn("${it.stdout}\n${it.stderr}")
        }?.stdout
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, while any other exception turns into a
        // failed reply.
        throw error
    } catch (_: Exception) {
        null
    }

    private suspend fun <T : Any> read(commands: List<String>, parse: (String) -> T?): Reading<T> {
        for (command in commands) {
            // A reply that parses to null is treated like a failed command, and the loop moves on
            // to the next alternative.
            val value = reply(command)?.let(parse)
            if (value != null) {
                return Reading(value, command)
            }
        }
        return Reading(null)
    }

    // Falls back to the cached package dump when the direct service queries give nothing usable.
    private suspend fun providers(action: String): Reading<Set<String>> {
        val direct = read(
            listOf(
                "cmd package query-services --brief -a $action",
                "pm query-services --brief -a $action",
            ),
        ) { componentList(it, allowEmpty = false) }
        if (direct.known) {
            return direct
        }
        // The dump is fetched at most once per inspection, even when that fetch failed, so the later
        // provider lookups reuse the same result.
        if (!dumpRead) {
            packageDump = reply("dumpsys package")
            dumpRead = true
        }
        // A failed or unparsable dump still records "dumpsys package" as the command, with a null
        // value.
        return Reading(packageDump?.let { serviceProvidersDump(it, action) }, "dumpsys package")
    }

    companion object {
        fun packageList(value: String, allowEmpty: Boolean): Set<String>? {
            // Blank lines are dropped, and one line that is not "package:" plus a valid name
            // rejects the whole output; "package:com.a.b" yields "com.a.b".
            val lines = value.lineSequence().map(String::trim).filter(String::isNotEmpty).toList()
            if (lines.isEmpty()) {
                return emptySet<String>().takeIf { allowEmpty }
            }
            if (lines.any { line -> !line.startsWith("package:") || !pkg.matches(line.removePrefix("package:")) }) {
                return null
            }
            return lines.map { it.removePrefix("package:") }.toSet()
        }

        fun componentList(value: String, allowEmpty: Boolean): Set<String>? {
            val text = value.trim()
            // The none check comes before the empty check, so "No activities found." yields an
            // empty set even when allowEmpty is false.
            if (none.matches(text)) {
                return emptySet()
            }
            if (text.isEmpty()) {
                return emptySet<String>().takeIf { allowEmpty }
            }
            // Components are picked out anywhere in the text, and output with none of them is
            // rejected as null.
            val found = component.findAll(text).map { it.value }.toSet()
            return found.takeIf { it.isNotEmpty() }
        }

        fun selectedComponents(value: String, allowEmpty: Boolean = false): Set<String>? {
            val text = value.trim()
            // Settings values "null" and "none" mean nothing is selected.
            if (text == "null" || text == "none") {
                return emptySet()
            }
            if (text.isEmpty()) {
                return emptySet<String>().takeIf { allowEmpty }
            }
            // Entries may be separated by ',' or ':', and every entry must be a full component;
            // "com.a/.Dream:com.b/.Other" yields two entries, while a trailing separator adds an
            // empty part that rejects the whole value.
            val parts = text.split(',', ':')
            return parts.toSet().takeIf { parts.all(component::matches) }
        }

        fun activeDreams(value: String): Set<String>? {
            val lines = value.lines()
            for ((index, line) in lines.withIndex()) {
                // The first line naming mCurrentDream or mCurrentDreamName, followed by ':' or
                // '=', decides the result.
                val match = Regex("^\\s*mCurrentDream(?:Name)?\\s*[:=]\\s*(.*)$").find(line) ?: continue
                val inline = match.groupValues[1].trim()
                if (inline == "null" || inline == "none") {
                    return emptySet()
                }
                // A record split over several lines is read up to the next field of the dump.
                val block = if (
                    inline.contains("DreamRecord{") &&
                    !inline.contains('}')
                ) {
                    // Up to ten lines from the match are joined, then cut at the first following
                    // line that starts with two spaces and 'm'.
                    lines.drop(index).take(10).joinToString("\n").substringBefore("\n  m")
                } else {
                    inline
                }
                return component.findAll(block)
                    .map { it.value }
                    .toSet()
                    .takeIf { it.isNotEmpty() }
            }
            // Used only when no mCurrentDream line exists; the block is the indented or blank
            // lines after the "Dreamland:" header.
            val title = lines.indexOfFirst { it.trim() == "Dreamland:" }
            if (title < 0) {
                return null
            }
            val block = lines.drop(title + 1)
                .takeWhile { it.isBlank() || it.first().isWhitespace() }
            val record = block.firstOrNull { it.trimStart().startsWith("component=") }
                ?.trim()
                ?.substringAfter("component=")
            // "component=null" means no active dream, while a missing component line leaves the
            // result unknown.
            if (record == "null") {
                return emptySet()
            }
            return record
                ?.let { component.findAll(it).map(MatchResult::value).toSet() }
                ?.takeIf { it.isNotEmpty() }
        }

        /**
         * Same parsing as the provider fallback, with the dream service action fixed.
         */
        fun dreamProvidersDump(value: String): Set<String>? = serviceProvidersDump(
            value,
            "android.service.dreams.DreamService",
        )

        fun inputMethodsDump(value: String): Set<String>? {
            // Captures the text after "InputMethodInfo{" up to '}', ',' or whitespace, and keeps
            // only captures shaped like components.
            val found = Regex("InputMethodInfo\\{([^},\\s]+)")
                .findAll(value)
                .map { it.groupValues[1] }
                .filter(component::matches)
                .toSet()
            return found.takeIf { it.isNotEmpty() }
        }

        // Collects the components listed under the action inside the "Service Resolver Table" section.
        fun serviceProvidersDump(value: String, action: String): Set<String>? {
            val lines = value.lines()
            val title = lines.indexOfFirst { it.trim() == "Service Resolver Table:" }
            if (title < 0) {
                return null
            }
            // The section ends at the first non-blank line indented no deeper than the title that
            // looks like a "Name:" header; with no such line the result is null.
            val titleIndent = lines[title].let { it.length - it.trimStart().length }
            val end = ((title + 1) until lines.size).firstOrNull { index ->
                val line = lines[index]
                line.isNotBlank() &&
                    run {
                        val indent = line.length - line.trimStart().length
                        indent <= titleIndent &&
                            Regex("[A-Za-z][^\\n]*:").matches(line.trim())
                    }
            } ?: return null
            // A linked set removes duplicates and keeps them in dump order.
            val found = linkedSetOf<String>()
            var actionIndent: Int? = null
            lines.subList(title + 1, end).forEach { line ->
                val trimmed = line.trim()
                if (trimmed.isEmpty()) {
                    return@forEach
                }
                // Lines indented deeper than the action header are its entries, and the first line
                // at the same depth or shallower closes it.
                if (trimmed == "$action:") {
                    actionIndent = line.length - line.trimStart().length
                    return@forEach
                }
                val indent = actionIndent ?: return@forEach
                if (line.length - line.trimStart().length <= indent) {
                    actionIndent = null
                    return@forEach
                }
                component.findAll(line).map { it.value }.forEach(found::add)
            }
            // When the action never appears in the section, this is an empty set, which counts as
            // known.
            return found
        }

        /**
         * Accepts "android" or a dotted name with at least two segments.
         */
        private val pkg = Regex("(?:android|[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+)")
        /**
         * Matches "package/class", where the package needs at least one dot and the class may
         * start with '.' and contain '$'.
         */
        private val component = Regex(
            "[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+/" +
                "(?:\\.?[A-Za-z_][A-Za-z0-9_.$]*)",
        )
        /**
         * Case-insensitive and used with matches, so the whole trimmed output must be one of these
         * phrases.
         */
        private val none = Regex(
            "(?i)(?:no (?:activities|activity|services|service|input methods?) found\\.?|none|null)",
        )
    }

    private var dumpRead = false
    private var packageDump: String? = null
    /**
     * Multiline and case-insensitive, so a failure phrase at the start of any line rejects the
     * reply; "Error: ..." matches, and so does a line such as "/path: not found".
     */
    private val failure = Regex(
        "(?im)^\\s*(?:error[: ]|exception[: ]|securityexception|" +
            "permission denial|permission denied|unknown (?:command|option)|" +
            "can't find service|cannot find service|" +
            "/[^\\n]*:.*(?:not found|inaccessible))",
    )
}
