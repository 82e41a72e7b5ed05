package tv.garverio.core.registry

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.FILE_NAME_RE
import tv.garverio.core.model.Sha256
import tv.garverio.core.store.BlobStore

/**
 * On-disk blob store. One flat directory, blobs keyed by their sha256 so the
 * same bytes are never stored twice.
 *
 * Layout under [dir]:
 *  - `<sha256>.blob` — a completed blob: only [put] or a verified
 *    [commitPartial] ever creates it.
 *  - `<sha256>.part` — a resumable download in progress. Deliberately NOT a
 *    `.blob`, so the completed-only contract holds by construction.
 *  - `<sha256>.etag` — the partial's ETag, deleted on commit.
 *  - `.tmp-*` — short-lived scratch for a direct [put] before the rename
 *    into place.
 *
 * Bundled assets are exported on first use into [bundledDir], named by their
 * sha256. They are not subject to the [capBytes] eviction and are not counted
 * by [cachedBytes].
 *
 * One lock serialises blob lookups, commits, deletion and eviction.
 */
class DiskBlobStore(
    private val dir: File,
    private val bundledDir: File,
    private val bundledSource: (String) -> InputStream?,
    private val capBytes: Long = DEFAULT_CAP_BYTES,
    private val partialMaxAgeMs: Long = 7L * 24 * 60 * 60 * 1000,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : BlobStore, PartialStore {

    private val lock = Any()

    // Bundled name -> exported BlobRef, resolved once and reused so repeat
    // lookups skip the hash and copy. A hit is only honoured while the exported
    // file still has the recorded length; otherwise the asset is exported again.
    private val bundledRefs = ConcurrentHashMap<String, BlobRef>()

    private fun blobFile(sha256: Sha256) = File(dir, "${sha256.value}.blob")
    private fun partFile(sha256: Sha256) = File(dir, "${sha256.value}.part")
    private fun etagFile(sha256: Sha256) = File(dir, "${sha256.value}.etag")

    private fun ensureDir(d: File) {
        // mkdirs also returns false when another thread or process created the directory first, so
        // the directory is checked again before failing.
        if (!d.isDirectory && !d.mkdirs() && !d.isDirectory) {
            throw IOException("cannot create $d")
        }
    }

    override suspend fun put(sha256: Sha256, source: InputStream, expectedSize: Long): BlobRef =
        withContext(io) {
            // A negative size is rejected before any scratch file is created.
            require(expectedSize >= 0L)
            ensureDir(dir)
            val tmp = File(dir, ".tmp-${UUID.randomUUID()}")
            try {
                // The limit is expectedSize, so an overlong stream fails once it passes that size;
                // a short stream is caught by the size check below. Syncing before the rename
                // means the blob is on disk before it appears under its final name.
                val (size, digest) = source.use { input ->
                    FileOutputStream(tmp).use { out ->
                        copyHashing(input, out, expectedSize).also { out.fd.sync() }
                    }
                }
                if (size != expectedSize) throw IOException("size $size is not $expectedSize")
                // The check is an exact string comparison with the lowercase hex from copyHashing,
                // so an uppercase value never matches.
                if (digest != sha256.value) throw IOException("sha256 mismatch")
                synchronized(lock) {
                    val target = blobFile(sha256)
                    if (!tmp.renameTo(target)) throw IOException("cannot move blob into place")
                    target.setLastModified(nowMs())
                    trim(keep = sha256)
                }
                BlobRef(sha256, size, blobFile(sha256).absolutePath)
            } finally {
                // After a successful rename, tmp no longer exists and this does nothing; on any
                // failure it removes the scratch file.
                tmp.delete()
            }
        }

    override fun get(sha256: Sha256): BlobRef? = synchronized(lock) {
        val f = blobFile(sha256)
        if (!f.isFile) return@synchronized null
        f.setLastModified(nowMs()) // touch: LRU recency is file mtime
        BlobRef(sha256, f.length(), f.absolutePath)
    }

    override suspend fun delete(sha256: Sha256) {
        withContext(io) {
            synchronized(lock) {
                blobFile(sha256).delete()
                partFile(sha256).delete()
                etagFile(sha256).delete()
            }
        }
    }

    override fun bundled(name: String): BlobRef {
        require(FILE_NAME_RE.matches(name)) { "bad bundled name" }
        // Fast path: serve the already exported blob without touching the lock
        // or re-hashing, but only while its file still has the recorded size.
        // The sha256 file name is the content hash, so a surviving file is
        // still a valid export of the bundled asset.
        bundledRefs[name]?.let { cached ->
            if (File(cached.path).length() == cached.size) return cached
        }
        // Only the miss path takes the lock.
        return synchronized(lock) {
            ensureDir(bundledDir)
            val tmp = File(bundledDir, ".tmp-${UUID.randomUUID()}")
            try {
                // A missing asset throws IllegalStateException, not IOException. The limit is
                // unbounded because bundled assets have no expected size.
                val (size, digest) = (bundledSource(name) ?: error("no bundled asset $name"))
                    .use { input ->
                        FileOutputStream(tmp).use { out ->
                            copyHashing(input, out, Long.MAX_VALUE).also { out.fd.sync() }
                        }
                    }
                val sha = Sha256(digest)
                // The bare hash name has no .blob suffix and lives outside dir, so blobs() and
                // trim never see it.
                val target = File(bundledDir, sha.value)
                // An existing export with the same size and hash is reused; a
                // mismatch means a half-written earlier export, so redo it.
                if (!target.isFile || target.length() != size || hashOf(target) != digest) {
                    // The old file is removed first so renameTo does not depend on how the
                    // platform treats an existing target.
                    target.delete()
                    if (!tmp.renameTo(target)) throw IOException("cannot move bundled $name into place")
                }
                // Bundled exports do NOT go through trim()/cap/recency.
                BlobRef(sha, size, target.absolutePath).also { bundledRefs[name] = it }
            } finally {
                tmp.delete()
            }
        }
    }

    // ---- partial storage --------------------------------------------------

    override fun partialLength(sha256: Sha256): Long {
        val f = partFile(sha256)
        // A missing partial reads as 0, so a resume starts from the first byte.
        return if (f.isFile) f.length() else 0L
    }

    override fun partialEtag(sha256: Sha256): String? =
        etagFile(sha256).takeIf { it.isFile }?.readText()?.ifEmpty { null }

    override fun startPartial(sha256: Sha256, etag: String?) {
        ensureDir(dir)
        FileOutputStream(partFile(sha256)).close() // truncate: fresh bytes
        val e = etagFile(sha256)
        // A null etag removes any etag left by an earlier attempt, so it is not sent with the
        // fresh bytes.
        if (etag != null) e.writeText(etag) else e.delete()
    }

    override fun appendPartial(sha256: Sha256): OutputStream {
        ensureDir(dir)
        val out = FileOutputStream(partFile(sha256), true)
        return object : OutputStream() {
            // The flag makes close idempotent, so sync and close run only once. The sync makes
            // appended bytes durable before partialLength is trusted on resume.
            private var closed = false
            override fun write(b: Int) = out.write(b)
            override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
            override fun flush() = out.flush()
            override fun close() {
                if (closed) return
                closed = true
                try {
                    out.fd.sync()
                } finally {
                    out.close()
                }
            }
        }
    }

    override fun readPartial(sha256: Sha256): InputStream = FileInputStream(partFile(sha256))

    override suspend fun commitPartial(sha256: Sha256, size: Long): BlobRef =
        withContext(io) {
            synchronized(lock) {
                val part = partFile(sha256)
                if (!part.isFile || part.length() != size) {
                    throw IOException("partial is ${part.length()} bytes, expected $size")
                }
                if (hashOf(part) != sha256.value) throw IOException("partial sha256 mismatch")
                val target = blobFile(sha256)
                if (!part.renameTo(target)) throw IOException("cannot move partial into place")
                etagFile(sha256).delete()
                // A fresh mtime makes the new blob the most recent for LRU.
                target.setLastModified(nowMs())
                trim(keep = sha256)
                BlobRef(sha256, size, target.absolutePath)
            }
        }

    override fun dropPartial(sha256: Sha256) {
        partFile(sha256).delete()
        etagFile(sha256).delete()
    }

    // ---- cache maintenance ------------------------------------------------

    /** Bytes of completed `<sha>.blob` files only; partials are not counted. */
    fun cachedBytes(): Long =
        synchronized(lock) { blobs().sumOf { it.length() } }

    /** Delete every entry in [dir], partials included. */
    suspend fun clear() {
        withContext(io) {
            synchronized(lock) {
                // listFiles returns null when dir is missing or unreadable, which makes this a
                // no-op.
                dir.listFiles().orEmpty().forEach { it.delete() }
            }
        }
    }

    private fun blobs() = dir.listFiles { f -> f.isFile && f.name.endsWith(".blob") }?.toList()
        .orEmpty()

    /** Reap stale partials and scratch, then evict least-recently-used blobs to under the cap, sparing [keep]. */
    private fun trim(keep: Sha256) {
        val now = nowMs()

        // Stale partials and dead scratch get reaped regardless of the cap.
        dir.listFiles { f ->
            f.isFile && (f.name.endsWith(".part") || f.name.startsWith(".tmp-"))
        }.orEmpty()
            .filter { now - it.lastModified() > partialMaxAgeMs }
            .forEach {
                it.delete()
                File(dir, it.name.removeSuffix(".part") + ".etag").delete()
            }

        // Least-recently-used first (mtime ascending = oldest first), never the
        // blob just committed: one blob bigger than the whole cap keeps itself
        // and evicts everything else.
        val lru = blobs().sortedBy { it.lastModified() }
        var total = lru.sumOf { it.length() }
        for (f in lru) {
            if (total <= capBytes) break
            if (f.name == "${keep.value}.blob") continue
            val n = f.length()
            // Total drops only when the delete succeeds, so an undeletable file keeps counting and
            // the next-oldest is tried. With a 300 MiB cap, 350 MiB total and oldest blobs of 20
            // and 40 MiB, both go and 290 MiB remains.
            if (f.delete()) total -= n
        }
    }

    companion object {
        /** 300 MiB. */
        const val DEFAULT_CAP_BYTES: Long = 300L * 1024 * 1024

        private const val BUFFER = 64 * 1024

        /**
         * Copy [input] to [out] (nullable, for pure hashing), refusing past [limit].
         * Returns the byte count and the lowercase hex SHA-256.
         */
        internal fun copyHashing(input: InputStream, out: OutputStream?, limit: Long): Pair<Long, String> {
            val md = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(BUFFER)
            var total = 0L
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // The check runs before the write, so out never gets the chunk that crosses the
                // limit.
                if (total > limit) throw IOException("more than $limit bytes")
                md.update(buf, 0, n)
                out?.write(buf, 0, n)
            }
            return total to hex(md.digest())
        }

        internal fun hashOf(file: File): String =
            file.inputStream().use { copyHashing(it, out = null, limit = Long.MAX_VALUE).second }

        internal fun hex(bytes: ByteArray): String =
            bytes.joinToString("") { "%02x".format(it) }
    }
}
