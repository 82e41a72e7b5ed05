/*
 * Round-trips a restore bundle. ZipRestoreBundleWriter writes a zip for a fixed Tv, baseline
 * Snapshot and one ChangeRecord, and RestoreBundleReader reads it back. One test checks the id,
 * the changes, the redacted baseline and the order of the entries. The other rewrites the zip with
 * a line added to restore.sh and expects the reader to refuse it because it no longer agrees with
 * the manifest.
 */
package tv.garverio.core.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.DebugState
import tv.garverio.core.model.DeviceFacts
import tv.garverio.core.model.EnabledState
import tv.garverio.core.model.Endpoint
import tv.garverio.core.model.HomeResolution
import tv.garverio.core.model.Level
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PackageState
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.Prior
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.SnapshotReason
import tv.garverio.core.model.TrustRecord
import tv.garverio.core.model.Tv
import tv.garverio.core.model.TvId
import tv.garverio.core.ops.ShellRenderer
import tv.garverio.core.store.Clock
import tv.garverio.core.store.SnapshotCodec

class RestoreBundleReaderTest {

    /**
     * A fixed clock, so any times the writer records do not depend on when the test runs.
     */
    private val clock = object : Clock {
        override fun nowMs() = 1_780_000_000_000L
        override fun monotonicMs() = 0L
    }
    private val pkg = PackageName("com.google.android.tvrecommendations")
    private val facts = DeviceFacts(
        "google", "Google", "Chromecast", "sabrina", "1234", 31, "12", "google/sabrina/sabrina:12/x/1:user/release-keys",
        listOf("arm64-v8a"), 2048, true, true, emptySet(), false, "en-US",
    )
    private val tv = Tv(
        TvId("0123456789abcdef"), "Living room", null, facts, listOf(Endpoint.PlainTcp("127.0.0.1")), null,
        TrustRecord("key", null, 0L, null), null, Level.SIMPLE, null, null, 0L, DebugState.ON,
    )
    /**
     * The snapshot is built, then copied with contentHash set to SnapshotCodec.hash of that
     * snapshot, so the stored hash belongs to these contents.
     */
    private val baseline = Snapshot(
        tv.id, 1_000L, SnapshotReason.BASELINE, facts,
        mapOf(pkg to PackageState(EnabledState.ENABLED, true, 1L, null, false, false, "Recommendations", false)),
        HomeResolution(null, emptyList()), emptyMap(), null, emptyList(), null, emptyList(), Sha256("0".repeat(64)),
    ).let { it.copy(contentHash = SnapshotCodec.hash(it)) }
    /**
     * A single step, index 0 of plan-1, that disables the package and records ENABLED as its prior
     * state.
     */
    private val changes = listOf(ChangeRecord(PlanId("plan-1"), 0, Op.Disable(pkg), Prior(packageState = EnabledState.ENABLED), 2_000L))

    /**
     * write is called inside runBlocking and fills the byte stream; the two trailing nulls are
     * left unset for both tests.
     */
    private fun zip(): ByteArray = ByteArrayOutputStream().also { out ->
        runBlocking { ZipRestoreBundleWriter(ShellRenderer(), clock, "1.0").write(tv, baseline, changes, null, null, out) }
    }.toByteArray()

    @Test
    fun writtenBundleReadsBack() {
        val read = RestoreBundleReader.read(ByteArrayInputStream(zip()))
        assertEquals(tv.id, read.tvId)
        assertEquals(changes, read.changes)
        // The reader gives back the redacted baseline, so it is compared with
        // RestoreBundle.redact(baseline) rather than with baseline.
        assertEquals(RestoreBundle.redact(baseline), read.baseline)
        // Keys come in the order the writer added them, seven entries in all.
        assertEquals(
            listOf("manifest.json", "snapshot.json", "changes.json", "commands.txt", "restore.sh", "restore.ps1", "restore.txt"),
            read.entries.keys.toList(),
        )
    }

    @Test
    fun tamperedEntryIsRefused() {
        // The same zip with one line added to restore.sh, the manifest left as it was.
        val tampered = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                ZipInputStream(ByteArrayInputStream(zip())).use { zin ->
                    generateSequence { zin.nextEntry }.forEach { e ->
                        val bytes = zin.readBytes()
                        // A fresh ZipEntry carrying only the name lets ZipOutputStream work out
                        // the size and CRC of the changed bytes.
                        z.putNextEntry(ZipEntry(e.name))
                        // Only restore.sh gains a line; every other entry, the manifest included,
                        // is copied byte for byte.
                        z.write(if (e.name == "restore.sh") bytes + "reboot\n".toByteArray() else bytes)
                        z.closeEntry()
                    }
                }
            }
        }.toByteArray()
        // The exact message is checked, so changing the reader's wording breaks this test.
        val e = assertThrows(RestoreBundleException::class.java) { RestoreBundleReader.read(ByteArrayInputStream(tampered)) }
        assertEquals("restore.sh does not match the manifest", e.message)
    }
}
