/*
 * Packs one TV's restore point into a zip written to the caller's stream. It checks the baseline
 * belongs to the TV, renders the restore steps once for all three scripts, and collects every
 * payload as a named byte array. Each array is size-checked before anything reaches the sink. A
 * JSON manifest lists each entry's size and SHA-256, then the manifest and the entries are
 * streamed into the sink, which is left open.
 */
package tv.garverio.core.backup

import java.io.FilterOutputStream
import java.io.OutputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.Tv
import tv.garverio.core.ops.OpRenderer
import tv.garverio.core.ops.UndoOrder
import tv.garverio.core.spec.ProfileSource
import tv.garverio.core.store.Clock
import tv.garverio.core.store.SnapshotCodec

/**
 * [zone] sets both the madeOn date in the scripts and the local timestamps stored in the zip;
 * [profiles] being null just means no profile reaches restore.txt.
 */
class ZipRestoreBundleWriter(
    private val renderer: OpRenderer,
    private val clock: Clock,
    private val appVersion: String,
    private val profiles: ProfileSource? = null,
    private val zone: ZoneId = ZoneOffset.UTC,
) : RestoreBundleWriter {

    override suspend fun write(
        tv: Tv,
        baseline: Snapshot,
        changes: List<ChangeRecord>,
        overlay: ByteArray?,
        wallpaper: ByteArray?,
        sink: OutputStream,
    ) {
        // Fails with IllegalArgumentException before the sink is touched.
        require(baseline.tvId == tv.id) { "baseline is for another TV" }

        // One clock reading feeds madeOn, createdAtMs and every entry timestamp, so they all
        // agree.
        val now = clock.nowMs()
        // Null when the TV has no profileId, no source was given, or no profile matches; with
        // duplicate ids the first wins.
        val profile = tv.profileId?.let { id -> profiles?.all()?.firstOrNull { it.id == id } }
        // For example, epoch ms 0 in UTC gives "1970-01-01"; a zone west of UTC would give the
        // previous day.
        val madeOn = DateTimeFormatter.ISO_LOCAL_DATE.format(Instant.ofEpochMilli(now).atZone(zone))

        val header = ScriptHeader(tv.id, tv.nickname, tv.facts.model, madeOn, appVersion)
        val steps = RestoreCommands(renderer).steps(changes)
        // Only changes.json uses this sorted copy; the steps and restore.txt receive the list as
        // passed.
        val orderedChanges = changes.sortedWith(UndoOrder.CHRONOLOGICAL)

        // buildMap keeps insertion order, so these puts fix the order of the manifest list and of
        // the zip; the launcher entries appear only when supplied.
        val entries = buildMap {
            put("snapshot.json", SnapshotCodec.canonical(RestoreBundle.redact(baseline)))
            put("changes.json", ChangeJson.encode(orderedChanges))
            put("commands.txt", RestoreScripts.commandsTxt(header, steps).encodeToByteArray())
            put("restore.sh", RestoreScripts.sh(header, steps).encodeToByteArray())
            put("restore.ps1", RestoreScripts.ps1(header, steps).encodeToByteArray())
            put("restore.txt", DefaultTvRestoreFiles(clock, zone).restoreTxt(tv, changes, profile))
            if (overlay != null) put("launcher/config.json", overlay)
            if (wallpaper != null) put("launcher/wallpaper.jpg", wallpaper)
        }

        // The limit is 8 MiB, checked before any byte is written, so an oversized entry leaves the
        // sink untouched.
        entries.forEach { (name, bytes) ->
            require(bytes.size <= 8_388_608L) { "$name is too large for a restore zip" }
        }

        val manifest = buildJsonObject {
            put("schema", 1)
            put("kind", "cleanyourtv-restore-bundle")
            put("appVersion", TextSafety.ascii(appVersion, 40))
            put("tvId", tv.id.value)
            put("model", TextSafety.ascii(tv.facts.model, 64))
            put("createdAtMs", now)
            put("baselineTakenAtMs", baseline.takenAtMs)
            put("redacted", JsonArray(listOf(JsonPrimitive("snapshot.facts.serialLast4"))))
            // The manifest does not list or hash itself.
            put("entries", buildJsonArray {
                entries.forEach { (name, bytes) ->
                    add(buildJsonObject {
                        put("name", name)
                        put("size", bytes.size.toLong())
                        put("sha256", RestoreBundle.sha256(bytes).value)
                    })
                }
            })
        }.toString().encodeToByteArray()

        // Closing the zip must not close the caller's sink; it only flushes it.
        val keepOpen = object : FilterOutputStream(sink) {
            // FilterOutputStream would otherwise write a byte array one byte at a time.
            override fun write(b: ByteArray, off: Int, len: Int) {
                out.write(b, off, len)
            }

            // ZipOutputStream.close writes the central directory first, then reaches this flush.
            override fun close() {
                flush()
            }
        }

        ZipOutputStream(keepOpen).use { zip ->
            // Manifest first, the other entries in a fixed order.
            (listOf("manifest.json" to manifest) + entries.toList()).forEach { (name, bytes) ->
                val entry = ZipEntry(name).apply {
                    // Every entry gets the same local time in [zone].
                    timeLocal = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), zone)
                }
                zip.putNextEntry(entry)
                zip.write(bytes)
                zip.closeEntry()
            }
        }
    }
}
