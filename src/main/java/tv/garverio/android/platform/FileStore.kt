/*
 * Stores documents as files under a root folder, and every path goes through resolve before
 * touching disk. write puts the bytes in a synced sibling temp file, renames it over the target
 * and syncs the folder, so the target is replaced rather than rewritten in place. Temp names are
 * refused as paths and hidden from list.
 */
package tv.garverio.android.platform

import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.garverio.core.store.DocumentStore

/** A document store confined to [root] — the Android `DocumentStore`. */
class FileStore(
    private val root: File,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : DocumentStore {
    /** Resolve a store-relative `path` under [root], rejecting anything that escapes it. */
    private fun resolve(path: String): File {
        val p = path.trim(*charArrayOf())
        // Refuses an empty path, or any piece that is empty, `.`, `..` or ends in the temp suffix.
        require(p.isNotEmpty() && p.split(*charArrayOf()).none { it.isEmpty() || it == "." || it == ".." || it.endsWith(TMP) }) { "bad document path" }
        val f = File(root, p)
        // The appended separator makes the check strict: with root /data/docs, /data/docsX/a
        // fails, and so does root itself.
        if (!f.canonicalPath.startsWith(root.canonicalPath + File.separator)) require(false) { "bad document path" }
        return f
    }

    override suspend fun <T> read(path: String, decode: (ByteArray) -> T): T? = withContext(io) {
        val f = resolve(path)
        // Missing paths and folders both give null.
        if (!f.isFile) null else decode(f.readBytes())
    }

    /** Writes to a temp file, syncs it, then renames it over the target. */
    override suspend fun write(path: String, bytes: ByteArray) = withContext(io) {
        val f = resolve(path)
        val dir = f.parentFile ?: throw IOException("no parent")
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create folder")
        val tmp = File(dir, f.name + TMP)
        // Syncing before the rename keeps the target from naming unsynced bytes.
        tmp.outputStream().use { it.write(bytes); it.flush(); it.fd.sync() }
        if (!tmp.renameTo(f)) {
            tmp.delete()
            throw IOException("rename failed")
        }
        syncDir(dir)
    }

    override suspend fun delete(path: String) = withContext(io) {
        val f = resolve(path)
        // A missing path counts as deleted.
        if (f.exists() && !f.delete()) throw IOException("delete failed")
        f.parentFile?.let { syncDir(it) }
        Unit
    }

    override suspend fun list(dir: String): List<String> = withContext(io) {
        // A blank name lists root, and a non-folder yields an empty list.
        val d = if (dir.trim(*charArrayOf()).isEmpty()) root else resolve(dir)
        d.listFiles().orEmpty()
            .map { it.name }
            .filterNot { it.endsWith(TMP) }
            .sorted()
    }

    /** Best-effort sync of the folder entry; failures are ignored. */
    private fun syncDir(dir: File) {
        runCatching { FileChannel.open(dir.toPath(), StandardOpenOption.READ).use { it.force(true) } }
    }

    companion object {
        private const val TMP = ".tmp"
    }
}
