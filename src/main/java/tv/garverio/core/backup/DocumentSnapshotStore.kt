package tv.garverio.core.backup

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.SnapshotReason
import tv.garverio.core.model.TvId
import tv.garverio.core.store.DocumentStore
import tv.garverio.core.store.SnapshotCodec
import tv.garverio.core.store.SnapshotStore

/**
 * One [DocumentStore] directory of compressed snapshot envelopes per TV. [prune] keeps only the
 * newest [keep] while ALWAYS preserving the oldest `BASELINE`.
 *
 * File names embed bounded metadata, so "newest"/"the protected baseline" is answered from the file
 * LIST alone; file CONTENTS are read only for [load], [baseline] and [latest]. The gzip stream is
 * capped at [MAX_JSON_BYTES].
 */
class DocumentSnapshotStore(
    private val docs: DocumentStore,
    private val keep: Int = DEFAULT_KEEP,
) : SnapshotStore {

    init {
        require(keep >= 0)
    }

    override suspend fun save(snapshot: Snapshot): Sha256 {
        // The declared content hash must match the snapshot's actual content.
        val hash = SnapshotCodec.hash(snapshot)
        require(hash == snapshot.contentHash) { "snapshot contentHash does not match its content" }
        val existing = entries(snapshot.tvId)
        // Content-addressed: an envelope with this hash already on disk is left as it is.
        if (existing.none { it.hash == hash }) {
            val entry = Entry(snapshot.takenAtMs, snapshot.reason, hash)
            val path = dir(snapshot.tvId) + "/" + entry.fileName
            docs.write(path, gzip(SnapshotCodec.canonical(snapshot)))
        }
        // Pruning also runs when the hash was already stored.
        prune(snapshot.tvId, keep)
        return hash
    }

    override suspend fun load(tvId: TvId, hash: Sha256): Snapshot? {
        val entry = entries(tvId).firstOrNull { it.hash == hash } ?: return null
        return read(tvId, entry)
    }

    override suspend fun baseline(tvId: TvId): Snapshot? =
        protectedBaseline(entries(tvId))?.let { read(tvId, it) }

    override suspend fun latest(tvId: TvId): Snapshot? =
        entries(tvId).maxWithOrNull(compareBy({ it.takenAtMs }, { it.fileName }))?.let { read(tvId, it) }

    override suspend fun prune(tvId: TvId, keep: Int) {
        require(keep >= 0)
        val all = entries(tvId)
        val baseline = protectedBaseline(all)
        // The baseline is excluded before counting, so up to keep + 1 files survive; keep = 0
        // leaves only the baseline.
        val rest = all.filter { it != baseline }
            .sortedWith(compareByDescending<Entry> { it.takenAtMs }.thenByDescending { it.fileName })
        for (stale in rest.drop(keep)) {
            docs.delete(dir(tvId) + "/" + stale.fileName)
        }
    }

    /** The oldest `BASELINE` entry; [prune] never deletes it. */
    private fun protectedBaseline(all: List<Entry>): Entry? =
        all.filter { it.reason == SnapshotReason.BASELINE }
            .minWithOrNull(compareBy({ it.takenAtMs }, { it.fileName }))

    /**
     * Files whose names do not parse are dropped here, so they are never read, counted or deleted.
     */
    private suspend fun entries(tvId: TvId): List<Entry> = docs.list(dir(tvId)).mapNotNull(Entry::parse)

    private suspend fun read(tvId: TvId, entry: Entry): Snapshot? {
        val snapshot = docs.read(dir(tvId) + "/" + entry.fileName) { file ->
            SnapshotCodec.decode(gunzip(file))
        }
        // The identity facts in the file name must agree with the envelope it holds.
        if (snapshot != null) {
            // A mismatch throws instead of returning a snapshot filed under the wrong name or TV.
            check(snapshot.contentHash == entry.hash && snapshot.tvId == tvId) {
                "snapshot ${entry.fileName} does not match its name"
            }
        }
        return snapshot
    }

    private data class Entry(val takenAtMs: Long, val reason: SnapshotReason, val hash: Sha256) {
        val fileName: String
            get() = String.format(Locale.ROOT, "%013d-%s-%s%s", takenAtMs, reason.name, hash.value, SUFFIX)

        companion object {
            // Bounded METADATA in a local file NAME: a fixed number of fields. Fixed width time so
            // lexical order is time order; the counter must cover [Long.MAX_VALUE].
            private val NAME = Regex("""^(\d{13,19})-([A-Z_]+)-([0-9a-f]{64})\.json\.gz$""")

            fun parse(name: String): Entry? {
                val m = NAME.matchEntire(name) ?: return null
                // The middle field must equal a SnapshotReason constant name exactly, or the file
                // is skipped.
                val reason = SnapshotReason.entries.firstOrNull { it.name == m.groupValues[2] } ?: return null
                // Nineteen digits can exceed Long.MAX_VALUE; such names parse to null and are
                // ignored like any foreign file.
                val at = m.groupValues[1].toLongOrNull() ?: return null
                return Entry(at, reason, Sha256(m.groupValues[3]))
            }
        }
    }

    companion object {
        const val DEFAULT_KEEP: Int = 20
        private const val SUFFIX = ".json.gz"

        /** Ceiling on one decompressed snapshot JSON. */
        private const val MAX_JSON_BYTES = 16 * 1024 * 1024

        fun dir(tvId: TvId): String = "tvs/${tvId.value}/snapshots"

        internal fun gzip(bytes: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            // Closing the gzip stream writes its trailer, so the bytes are taken only after `use`
            // returns.
            GZIPOutputStream(out).use { it.write(bytes) }
            return out.toByteArray()
        }

        internal fun gunzip(bytes: ByteArray): ByteArray =
            GZIPInputStream(bytes.inputStream()).use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    // The size check runs after each chunk, so at most MAX_JSON_BYTES plus one 16
                    // KiB buffer is held before an oversized stream fails with
                    // IllegalStateException.
                    check(out.size() <= MAX_JSON_BYTES) { "snapshot larger than $MAX_JSON_BYTES bytes" }
                }
                out.toByteArray()
            }
    }
}
