package tv.garverio.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import tv.garverio.core.engine.FileJournal
import tv.garverio.core.engine.FileOverlayTransport
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.RemoteDir
import tv.garverio.core.model.RemotePath
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.ShellLine
import tv.garverio.core.model.TvId
import tv.garverio.core.session.ExecResult
import tv.garverio.core.session.ExecSpec
import tv.garverio.core.session.TvSession

/**
 * The TV-side library engine. It applies a catalog item's look to our home screen's files on the
 * TV, switches the TV's default home with a confirm deadline, and keeps a record of every change
 * on the phone (per TV) so it can be undone and restored.
 */
class LibraryOps(context: Context) {
    private val app = context.applicationContext

    // ---- records ----

    private fun file(tvId: TvId): File {
        val safe = MessageDigest.getInstance("SHA-256").digest(tvId.value.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(app.noBackupFilesDir, "cyt-library-$safe.json")
    }

    private fun state(tvId: TvId): JSONObject = file(tvId).takeIf { it.exists() }?.let { JSONObject(it.readText()) }
        ?.also { check(it.optString("tvId") == tvId.value) { app.getString(R.string.cyt_lib_backup_failed) } }
        ?: JSONObject().put("tvId", tvId.value).put("records", JSONArray())

    private fun save(tvId: TvId, value: JSONObject) {
        val target = file(tvId)
        // Written aside and renamed, so a crash never leaves a half-written record list.
        val temp = File(target.path + ".tmp")
        FileOutputStream(temp).use { it.write(value.toString().toByteArray()); it.fd.sync() }
        check(temp.renameTo(target))
        FileJournal.syncDir(target.parentFile!!)
    }

    /** Every library change made on this TV, oldest first. */
    fun records(s: TvSession): JSONArray = state(s.tvId).getJSONArray("records")

    private fun update(s: TvSession, change: (JSONObject) -> Unit) {
        val value = state(s.tvId)
        change(value)
        save(s.tvId, value)
    }

    // ---- shell ----

    private suspend fun run(s: TvSession, line: String): ExecResult = s.exec(ShellLine(line), ExecSpec(30_000L, 20_000L))

    private suspend fun must(s: TvSession, line: String): String {
        val result = run(s, line)
        check(result.exit == 0 && result.stdout.lineSequence().none { it.startsWith("Error") }) {
            app.getString(R.string.cyt_lib_failed)
        }
        return result.stdout
    }

    private fun quote(value: String) = "'" + value.replace("'", "'\\''") + "'"

    /** The components that answer the HOME intent on the TV. */
    private suspend fun homes(s: TvSession): List<String> =
        must(s, "cmd package query-activities --brief -a android.intent.action.MAIN -c android.intent.category.HOME")
            .lines().map { it.trim() }.filter { COMPONENT.matches(it) }

    private suspend fun currentHome(s: TvSession): String? =
        run(s, "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME")
            .stdout.lines().map { it.trim() }.lastOrNull { COMPONENT.matches(it) }

    private suspend fun setHome(s: TvSession, component: String) {
        must(s, "cmd package set-home-activity --user 0 ${quote(component)}")
        run(s, "am start -W -a android.intent.action.MAIN -c android.intent.category.HOME")
        if (currentHome(s) != component) throw CytError.VerifiedWriteFailed()
    }

    private suspend fun launcherInstalled(s: TvSession): Boolean =
        run(s, "pm path ${LAUNCHER.substringBefore('/')}").let { r -> r.exit == 0 && r.stdout.contains("package:") }

    private suspend fun restartLauncher(s: TvSession) {
        run(s, "am force-stop ${LAUNCHER.substringBefore('/')}")
        must(s, "am start -W -n $LAUNCHER")
    }

    private suspend fun read(s: TvSession, path: RemotePath): ByteArray? =
        if (run(s, "ls ${quote(path.absolute)}").exit != 0) null else s.pull(path, MAX_FILE_BYTES)

    private suspend fun write(s: TvSession, path: RemotePath, bytes: ByteArray) {
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val local = File(app.cacheDir, "library-$sha").apply { writeBytes(bytes) }
        try {
            s.push(BlobRef(Sha256(sha), bytes.size.toLong(), local.absolutePath), path)
        } finally {
            local.delete()
        }
    }

    /** Runs one library write at a time, and never while a restore or another write holds the TV. */
    private suspend fun <T> guarded(block: suspend () -> T): T {
        LibraryGuard.mutex.withLock {
            check(!LibraryGuard.busy.getAndSet(true)) { app.getString(R.string.cyt_lib_busy) }
        }
        try {
            return block()
        } finally {
            LibraryGuard.busy.set(false)
        }
    }

    // ---- apply and undo ----

    /** Reads the item's files from the shipped library; a home item brings its look too. */
    fun prepare(item: JSONObject): LibraryBundle {
        val dir = "cyt-library/items/${item.getString("id")}"
        val names = app.assets.list(dir).orEmpty().filter { it in THEME_FILES }
        check("config.json" in names) { app.getString(R.string.cyt_default_unavailable) }
        val files = names.associateWith { name -> app.assets.open("$dir/$name").use { it.readBytes() } }
        ThemeFiles.validateConfig(files.getValue("config.json"))
        return LibraryBundle(item, files, if (item.getString("kind") == "home") LibraryBundle(item, emptyMap()) else null)
    }

    /**
     * Writes the bundle's files to our home screen on the TV and restarts it; the files they
     * replace are kept in the record. With [useScreen] the wallpaper also shows, with the clock,
     * when the TV is idle.
     */
    suspend fun apply(s: TvSession, bundle: LibraryBundle, useScreen: Boolean) = guarded {
        check(launcherInstalled(s)) { app.getString(R.string.cyt_default_unavailable) }
        val files = bundle.files.toMutableMap()
        if (useScreen) files["config.json"] = ThemeFiles.wallpaperConfig(files.getValue("config.json"), files.getValue("config.json"), clockWallpaper = true)
        val prior = JSONArray()
        for (name in files.keys) {
            val path = RemotePath(RemoteDir.OVERLAY, listOf(name))
            val before = read(s, path)
            prior.put(JSONObject().put("path", name).put("prior", before?.let { Base64.getEncoder().encodeToString(it) } ?: JSONObject.NULL))
        }
        val record = JSONObject()
            .put("operationId", token())
            .put("id", bundle.item.getString("id"))
            .put("kind", bundle.item.getString("kind"))
            .put("apps", JSONArray())
            .put("files", prior)
            .put("state", "pending")
            .put("atMs", System.currentTimeMillis())
        if (useScreen) record.put("screensaver", true)
        // The record is kept before the first write, so an interrupted apply can still be undone.
        update(s) { it.getJSONArray("records").put(record) }
        must(s, "mkdir -p ${quote(RemoteDir.OVERLAY.path)}")
        files.forEach { (name, bytes) -> write(s, RemotePath(RemoteDir.OVERLAY, listOf(name)), bytes) }
        restartLauncher(s)
        update(s) { value -> value.getJSONArray("records").let { it.getJSONObject(it.length() - 1).put("state", "applied") } }
    }

    /** Undoes the newest change that is not restored yet. */
    suspend fun undo(s: TvSession) {
        val records = records(s)
        val index = (records.length() - 1 downTo 0).firstOrNull { records.getJSONObject(it).optString("state") != "restored" }
            ?: error(app.getString(R.string.cyt_lib_restore_failed))
        undo(s, index, false)
    }

    /**
     * Puts back what the record at [index] replaced. Without [force] a file changed on the TV
     * since is refused rather than overwritten.
     */
    suspend fun undo(s: TvSession, index: Int, force: Boolean) {
        val record = records(s).getJSONObject(index)
        if (record.optString("state") == "restored") return
        val write: suspend () -> Unit = {
            if (record.optString("kind") == "default-home") {
                setHome(s, record.getString("priorHome"))
                run(s, "rm -f ${quote(record.optString("marker"))}")
            } else {
                val files = record.getJSONArray("files")
                for (i in 0 until files.length()) {
                    val entry = files.getJSONObject(i)
                    val path = RemotePath(RemoteDir.OVERLAY, listOf(entry.getString("path")))
                    if (entry.isNull("prior")) must(s, "rm -f ${quote(path.absolute)}")
                    else write(s, path, Base64.getDecoder().decode(entry.getString("prior")))
                }
                if (launcherInstalled(s)) restartLauncher(s)
            }
            update(s) { it.getJSONArray("records").getJSONObject(index).put("state", "restored") }
        }
        // A restore already holds the guard; a single undo from the library takes it itself.
        if (force) write() else guarded { write() }
    }

    // ---- default home ----

    /** The TV's own home screens, ours left out. */
    suspend fun originalHomeOptions(s: TvSession): List<OriginalHomeOption> =
        homes(s).filter { it.substringBefore('/') != LAUNCHER.substringBefore('/') }
            .map { OriginalHomeOption(it.substringBefore('/'), it) }

    /** The unconfirmed home switch on this TV, if one is still open. */
    fun resumeDefaultHome(s: TvSession): PendingDefaultHome? =
        state(s.tvId).optJSONObject("pendingHome")?.let { p ->
            PendingDefaultHome(s.tvId.value, p.getString("token"), p.getString("original"), p.getString("marker"), p.getLong("deadlineMs"))
        }?.also { LibraryGuard.defaultHomePending = it }

    /** Makes our home screen the TV's default; [component] is the home to go back to. */
    suspend fun beginDefaultHome(s: TvSession, component: String?): PendingDefaultHome = guarded {
        check(resumeDefaultHome(s) == null) { app.getString(R.string.cyt_lib_busy) }
        check(LAUNCHER in homes(s)) { app.getString(R.string.cyt_default_unavailable) }
        val original = component ?: currentHome(s) ?: error(app.getString(R.string.cyt_default_unavailable))
        val token = token()
        val marker = RemotePath(RemoteDir.TMP, listOf("default-home-$token")).absolute
        must(s, "mkdir -p ${quote(RemoteDir.TMP.path)}")
        must(s, "touch ${quote(marker)}")
        val pending = PendingDefaultHome(s.tvId.value, token, original, marker, System.currentTimeMillis() + CONFIRM_MS)
        update(s) {
            it.put("pendingHome", JSONObject().put("token", token).put("original", original).put("marker", marker).put("deadlineMs", pending.deadlineMs))
            it.getJSONArray("records").put(
                JSONObject().put("operationId", token).put("id", "default-home").put("kind", "default-home")
                    .put("priorHome", original).put("homePackage", LAUNCHER.substringBefore('/')).put("marker", marker)
                    .put("apps", JSONArray()).put("state", "pending").put("atMs", System.currentTimeMillis()),
            )
        }
        LibraryGuard.defaultHomePending = pending
        runCatching { setHome(s, LAUNCHER) }.onFailure { cancelDefaultHome(s, token, guard = false); throw it }
        pending
    }

    /** Keeps the new home; refused once the deadline has passed. */
    suspend fun confirmDefaultHome(s: TvSession, token: String) = guarded {
        val pending = resumeDefaultHome(s)?.takeIf { it.token == token } ?: error(app.getString(R.string.cyt_default_failed))
        check(System.currentTimeMillis() <= pending.deadlineMs) { app.getString(R.string.cyt_default_expired) }
        run(s, "rm -f ${quote(pending.marker)}")
        settle(s, token, "applied")
    }

    /** Puts the original home back. */
    suspend fun cancelDefaultHome(s: TvSession, token: String) = cancelDefaultHome(s, token, guard = true)

    private suspend fun cancelDefaultHome(s: TvSession, token: String, guard: Boolean) {
        val work: suspend () -> Unit = {
            val pending = resumeDefaultHome(s)?.takeIf { it.token == token } ?: error(app.getString(R.string.cyt_default_failed))
            setHome(s, pending.original)
            run(s, "rm -f ${quote(pending.marker)}")
            settle(s, token, "restored")
        }
        if (guard) guarded { work() } else work()
    }

    private fun settle(s: TvSession, token: String, outcome: String) {
        update(s) { value ->
            value.remove("pendingHome")
            val records = value.getJSONArray("records")
            (0 until records.length()).map(records::getJSONObject).filter { it.optString("operationId") == token }
                .forEach { it.put("state", outcome) }
        }
        LibraryGuard.defaultHomePending = null
    }

    // ---- open ----

    /** Opens one of the TV's own home screens. */
    suspend fun openOriginalHome(s: TvSession, preferred: String?) {
        val target = preferred ?: originalHomeOptions(s).firstOrNull()?.component ?: error(app.getString(R.string.cyt_default_unavailable))
        must(s, "am start -W -n ${quote(target)}")
    }

    /** Opens our home screen with the look the library put there. */
    suspend fun openInstalledTheme(s: TvSession) {
        check(launcherInstalled(s)) { app.getString(R.string.cyt_default_unavailable) }
        must(s, "am start -W -n $LAUNCHER")
    }

    private fun token(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private companion object {
        /** Our home screen, whose files the looks are written to. */
        val LAUNCHER = "com.gathin.tvhome/.MainActivity"
        val THEME_FILES = setOf(FileOverlayTransport.CONFIG.segments.single(), FileOverlayTransport.WALLPAPER.segments.single())
        val COMPONENT = Regex("[A-Za-z][A-Za-z0-9_.]*/[A-Za-z0-9_.$]+")
        const val MAX_FILE_BYTES = 4L * 1024 * 1024
        /** How long the TV waits for the new home to be kept. */
        const val CONFIRM_MS = 60_000L
    }
}
