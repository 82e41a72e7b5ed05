package tv.garverio.core.engine

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.TvId

/**
 * File-backed [Journal]: one append-only JSON-Lines file per plan at
 * `<root>/tvs/<tvId>/journal/<planId>.jsonl`, one [JournalRecord] per
 * newline-terminated line, written through a FileChannel with a
 * `force(false)` durability barrier after every record — records appear in
 * order, and a partial trailing line (a record caught mid-write) is treated
 * as never written. All filesystem work runs on [io]; appends are serialized
 * by [lock].
 */
public class FileJournal(
    /** Root directory holding the `tvs/` tree. */
    private val root: File,
    private val io: CoroutineContext = Dispatchers.IO,
) : Journal {

    /**
     * One mutex for all plans, so appends never interleave within a file. Reads take no lock and
     * may see a half-written last line, which parse drops.
     */
    private val lock = Mutex()

    /**
     * Records each plan's tv partition, learned from its `PlanStart`, from
     * [openRuns] and from [locate], so later appends/reads find the file
     * without scanning `tvs/`.
     */
    private val tvOf = ConcurrentHashMap<PlanId, TvId>()

    private fun dir(tvId: TvId): File =
        File(root, "tvs/${tvId.value}/journal")

    private fun file(tvId: TvId, planId: PlanId): File =
        File(dir(tvId), "${planId.value}.jsonl")

    /**
     * Where [planId]'s journal lives: the recorded tv, or — for a plan this
     * process never saw start — whichever `tvs/<tv>/journal/<planId>.jsonl`
     * exists. `null` when no journal exists yet.
     */
    private fun locate(planId: PlanId): File? {
        tvOf[planId]?.let { return file(it, planId) }
        // This is null when tvs/ is missing or not a directory.
        val tvs = File(root, "tvs").listFiles() ?: return null
        for (tv in tvs) {
            val f = File(tv, "journal/${planId.value}.jsonl")
            if (f.isFile) {
                // a directory name that isn't a valid TvId is not recorded
                runCatching { TvId(tv.name) }.getOrNull()
                    ?.let { tvOf[planId] = it }
                return f
            }
        }
        return null
    }

    override suspend fun append(record: JournalRecord): Unit = lock.withLock {
        withContext(io) {
            val f = if (record is JournalRecord.PlanStart) {
                tvOf[record.planId] = record.tvId
                file(record.tvId, record.planId)
            } else {
                locate(record.planId)
                    ?: error("no journal for plan ${record.planId.value}; PlanStart must come first")
            }
            // Directories on the path to the file that don't exist yet;
            // mkdirs creates them and each one's parent is fsynced below.
            val createdDirs = generateSequence(f.parentFile) { it.parentFile }
                .takeWhile { !it.exists() }
                .toList() // ordered bottom-up (nearest new ancestor first)
            // Must run after createdDirs is captured. Once mkdirs has run, every ancestor exists
            // and the takeWhile would yield nothing.
            f.parentFile.mkdirs()
            // Checked before the channel opens with CREATE, which would otherwise make the file
            // always exist here.
            val fresh = !f.exists()
            val bytes = ("${JournalJson.line(record)}\n").toByteArray(StandardCharsets.UTF_8)
            FileChannel.open(
                f.toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND,
            ).use { ch ->
                val buf = ByteBuffer.wrap(bytes)
                // A single write may take fewer bytes than remain, so it loops until the whole
                // line is written.
                while (buf.hasRemaining()) ch.write(buf)
                // force(false) flushes content only; the directory entries of a new file are made
                // durable by syncDir below.
                ch.force(false) // the record survives process death from here on
            }
            if (fresh) {
                // A new file: fsync its directory and the parent of every
                // directory this call created, so the new entries survive a
                // crash.
                syncDir(f.parentFile)       // tvs/<tv>/journal/
                // For a chain tvs/<tv>/journal created in one call, this syncs <tv>, then tvs/,
                // then root, so each new entry is recorded in its parent.
                for (dir in createdDirs) dir.parentFile?.let { syncDir(it) }
            }
        }
    }

    override suspend fun read(planId: PlanId): List<JournalRecord> = withContext(io) {
        // A tv recorded in tvOf may not have its file yet; that yields an empty list.
        val f = locate(planId)?.takeIf { it.isFile } ?: return@withContext emptyList()
        parse(f.readBytes())
    }

    override suspend fun openRuns(tvId: TvId): List<PlanId> = withContext(io) {
        (dir(tvId).listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.endsWith(".jsonl") }
            .sortedBy { it.name }
            .mapNotNull { f ->
                val records = parse(f.readBytes())
                // A run is open only if its first record is a PlanStart and no End appears
                // anywhere. Empty files and files not starting with PlanStart are skipped.
                val planId = (records.firstOrNull() as? JournalRecord.PlanStart)?.planId
                    ?.takeIf { records.none { r -> r is JournalRecord.End } }
                planId?.also { tvOf[it] = tvId }
                planId
            }
    }

    companion object {
        /**
         * Flushes [dir]'s own directory entry (which children it holds) to
         * stable storage by fsyncing the directory itself through a read-only
         * channel. Best-effort and platform-dependent: where the directory
         * can't be opened or forced this way (IOException,
         * UnsupportedOperationException) it reports that no barrier was taken
         * instead of failing the journal write that triggered it.
         */
        fun syncDir(dir: File): Boolean {
            return try {
                FileChannel.open(dir.toPath(), StandardOpenOption.READ).use { it.force(true) }
                true
            } catch (e: IOException) {
                false
            } catch (e: UnsupportedOperationException) {
                // Some JVMs/filesystems cannot open a directory read-channel.
                false
            }
        }

        /**
         * Parses one journal file's bytes into records, in file order. A line
         * that fails to parse is assumed to be the trailing partial write of a
         * crash (a complete record always ends with `\n` and parses back), so
         * parsing stops there: everything before it is intact, nothing after
         * it exists.
         */
        fun parse(bytes: ByteArray): List<JournalRecord> {
            val text = String(bytes, StandardCharsets.UTF_8)
            val out = mutableListOf<JournalRecord>()
            var start = 0
            while (start < text.length) {
                val nl = text.indexOf('\n', start)
                // For the text "A\nB", only A is returned; an empty file yields an empty list.
                if (nl < 0) break // unterminated tail = partial write, never counted
                // The first unparsable line ends parsing, and later lines are ignored even if they
                // parse.
                val record = JournalJson.parseLine(text.substring(start, nl)) ?: break
                out += record
                start = nl + 1
            }
            return out
        }
    }
}
