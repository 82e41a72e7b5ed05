package tv.garverio.core.backup

import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import tv.garverio.core.model.Sha256
import tv.garverio.core.model.Tv
import tv.garverio.core.model.Snapshot
import tv.garverio.core.store.SnapshotCodec

/** Entry names and limits for the restore zip. */
object RestoreBundle {
    const val KIND = "cleanyourtv-restore-bundle"
    const val MANIFEST = "manifest.json"
    const val SNAPSHOT = "snapshot.json"
    const val CHANGES = "changes.json"
    const val COMMANDS = "commands.txt"
    const val RESTORE_SH = "restore.sh"
    const val RESTORE_PS1 = "restore.ps1"
    const val RESTORE_TXT = "restore.txt"
    const val LAUNCHER_CONFIG = "launcher/config.json"
    const val LAUNCHER_WALLPAPER = "launcher/wallpaper.jpg"

    const val SCHEMA = 1

    /** Every entry the zip may carry; anything else fails the read. */
    val ENTRIES = listOf(
        MANIFEST, SNAPSHOT, CHANGES, COMMANDS, RESTORE_SH, RESTORE_PS1, RESTORE_TXT,
        LAUNCHER_CONFIG, LAUNCHER_WALLPAPER,
    )

    /**
     * Launcher entries are optional; a zip without these seven fails the read.
     */
    val REQUIRED = listOf(MANIFEST, SNAPSHOT, CHANGES, COMMANDS, RESTORE_SH, RESTORE_PS1, RESTORE_TXT)

    /** Largest a single entry may be on read. */
    const val MAX_ENTRY_BYTES = 8L * 1024 * 1024

    /** Largest a whole zip may be on read. */
    const val MAX_TOTAL_BYTES = 32L * 1024 * 1024

    /** `cleanyourtv-restore-<model-slug>-yyyyMMdd.zip`, dated in zone (UTC by default). */
    fun fileName(tv: Tv, nowMs: Long, zone: ZoneId = ZoneOffset.UTC): String {
        // Each run of other characters becomes one dash, edge dashes and dots go, and the result
        // is capped at 40 chars, e.g. "QN65 Q80C/XZA" gives "QN65-Q80C-XZA".
        val slug = tv.facts.model.replace(Regex("[^A-Za-z0-9._-]+"), "-").trim('-', '.').take(40).trim('-', '.')
        // A model made only of symbols slugs to empty; "tv" keeps the name well formed.
        val safe = slug.ifEmpty { "tv" }
        val day = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT)
            .format(Instant.ofEpochMilli(nowMs).atZone(zone))
        return "cleanyourtv-restore-$safe-$day.zip"
    }

    /**
     * The snapshot as it ships in the omit-facts form: model blanked, then rehashed so the
     * embedded hash still covers exactly what the zip carries.
     */
    fun redact(baseline: Snapshot): Snapshot {
        val blanked = baseline.copy(facts = baseline.facts.copy(model = ""))
        return blanked.copy(contentHash = SnapshotCodec.hash(blanked))
    }

    /**
     * Two lowercase hex digits per byte, 64 chars in all; the reader compares this string exactly
     * against the manifest.
     */
    internal fun sha256(bytes: ByteArray): Sha256 =
        Sha256(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) })
}
