/*
 * Turns a TV and its change journal into two byte arrays: a JSON restore point and a plain-text
 * list of switched-off package names. Both methods first condense the journal with
 * ChangeSummary.of and then serialize that summary. The JSON form also carries every change record
 * in UndoOrder.CHRONOLOGICAL order. The text form groups packages under profile group titles. The
 * injected clock stamps both outputs, and zone affects only the calendar date printed in the text
 * header.
 */
package tv.garverio.core.backup

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Profile
import tv.garverio.core.model.Tv
import tv.garverio.core.ops.UndoOrder
import tv.garverio.core.store.Clock

/**
 * Builds the two restore files for a TV from its change journal: a
 * machine-readable restore point and a human list with put-back instructions.
 */
class DefaultTvRestoreFiles(
    private val clock: Clock,
    private val zone: ZoneId = ZoneOffset.UTC,
) : TvRestoreFiles {
    override fun restorePointJson(tv: Tv, changes: List<ChangeRecord>): ByteArray {
        val summary = ChangeSummary.of(changes)
        val root = buildJsonObject {
            put("schema", SCHEMA)
            put("kind", KIND)
            put("tvId", tv.id.value)
            put("model", TextSafety.ascii(tv.facts.model, maxChars = 64))
            put("createdAtMs", clock.nowMs())
            put("switchedOff", JsonArray(summary.switchedOff.map { JsonPrimitive(it.value) }))
            // A summary with no home entry writes homeBefore or homeNow as JSON null rather than
            // leaving the key out.
            put("homeBefore", summary.homeBefore?.flat)
            put("homeNow", summary.homeNow?.flat)
            put(
                "settings",
                buildJsonArray {
                    summary.settings.forEach { setting ->
                        add(
                            buildJsonObject {
                                put("key", setting.key.name)
                                // ns is the lowercased name of the key's namespace; key and name
                                // hold the key's own name and key string as they stand.
                                put("ns", setting.key.ns.name.lowercase())
                                put("name", setting.key.key)
                                put("before", setting.before)
                                put("now", setting.now)
                            },
                        )
                    }
                },
            )
            put("installed", JsonArray(summary.installed.map { JsonPrimitive(it.value) }))
            put("files", JsonArray(summary.files.map { JsonPrimitive(it) }))
            put(
                "changes",
                ChangeJson.array(changes.sortedWith(UndoOrder.CHRONOLOGICAL)),
            )
        }
        // toString yields compact JSON, and encodeToByteArray encodes it as UTF-8.
        return root.toString().encodeToByteArray()
    }

    override fun restoreTxt(tv: Tv, changes: List<ChangeRecord>, profile: Profile?): ByteArray {
        val summary = ChangeSummary.of(changes)
        // The home package for the restore command comes from the recorded pre-change home, then
        // the profile's first stock launcher; when both are missing, the argument is dropped from
        // the command line.
        val home = summary.homeBefore?.pkg
            ?: profile?.stockLaunchers?.firstOrNull()?.pkg
        val switchedOff = summary.switchedOff.toSet()
        // Only switched-off apps are listed, each under the first profile group that names it.
        val noteFor = HashMap<PackageName, String>()
        val placed = HashSet<PackageName>()
        val sections = ArrayList<Pair<String, List<PackageName>>>()
        profile?.groups?.forEach { group ->
            group.packages.forEach { entry ->
                entry.note?.let { noteFor.putIfAbsent(entry.name, it) }
            }
            val disabledHere = group.packages
                .map { it.name }
                .filter { it in switchedOff && placed.add(it) }
            if (disabledHere.isNotEmpty()) {
                sections.add(group.title to disabledHere)
            }
        }
        // Switched-off apps that no profile group names go into a section of their own.
        val others = summary.switchedOff.filter { it !in placed }
        if (others.isNotEmpty()) {
            // With no group sections, the leftovers are titled "Switched off"; otherwise they
            // follow as "Also switched off".
            val title = if (sections.isEmpty()) "Switched off" else "Also switched off"
            sections.add(title to others)
        }

        val out = StringBuilder()
        out.append(
            "# Clean Your TV restore list for ${TextSafety.ascii(tv.nickname, maxChars = 40)} " +
                "(${TextSafety.ascii(tv.facts.model, maxChars = 40)}), ${date(clock.nowMs())}.",
        ).append('\n')
        out.append(
            "# The apps Clean Your TV switched off on this TV, one per line. Nothing was uninstalled.",
        ).append('\n')
        out.append("# To switch them back on from a computer with upstream cleanyourtv tools:")
            .append('\n')
        out.append(
            "#   TV_HOST=<tv ip> tools/restore.sh restore.txt${home?.let { " ${it.value}" } ?: ""}",
        ).append('\n')
        out.append(
            "# Or with the remote: Settings > Apps > See all apps > Show system apps, pick the app, Enable.",
        ).append('\n')
        // The header lines are written even when nothing is off, so the file still explains
        // itself.
        if (summary.switchedOff.isEmpty()) {
            out.append("# Nothing is switched off right now.").append('\n')
        }
        sections.forEach { (title, apps) ->
            out.append('\n')
            out.append("# ").append(TextSafety.ascii(title, 120)).append('\n')
            apps.forEach { app ->
                val note = noteFor[app]?.let { TextSafety.ascii(it, 70) }
                    ?.ifEmpty { null }
                val line = if (note == null) {
                    app.value
                } else {
                    // The name is padded to 39 characters, so for a 5-character name 34 spaces
                    // follow, then " # note". Names of 39 characters or more are not cut.
                    app.value.padEnd(NOTE_COLUMN - 1) + " # $note"
                }
                out.append(line).append('\n')
            }
        }
        return out.toString().encodeToByteArray()
    }

    /**
     * Formats as year-month-day in zone. With the UTC default, the date can differ from the TV
     * owner's local date near midnight.
     */
    private fun date(millis: Long): String =
        DateTimeFormatter.ISO_LOCAL_DATE.format(Instant.ofEpochMilli(millis).atZone(zone))

    companion object {
        // Package names are padded to one less than this width before a note.
        private const val NOTE_COLUMN = 40

        // SCHEMA and KIND are written into every restore point; the two file names are exposed for
        // callers that store the outputs.
        const val SCHEMA = 1
        const val KIND = "cleanyourtv-restore-point"
        const val RESTORE_POINT_FILE = "restore-point.json"
        const val RESTORE_TXT_FILE = "restore.txt"
    }
}
