package tv.garverio.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import tv.garverio.core.engine.FileJournal
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.Component
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Prior
import tv.garverio.core.model.RemoteDir
import tv.garverio.core.model.RemotePath
import tv.garverio.core.model.RunToken
import tv.garverio.core.model.SettingKey
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.ShellLine
import tv.garverio.core.ops.ShellRenderer
import tv.garverio.core.ops.Transfer
import tv.garverio.core.ops.VerifyResult
import tv.garverio.core.session.ExecSpec
import tv.garverio.core.session.TvSession

/**
 * The TV side of the library: applies catalog items to the home app's files, keeps a record of
 * each change per TV (with the prior files and settings), undoes them, and runs the default-home
 * switch with a watchdog on the TV that puts the original home back unless the phone confirms.
 */
internal class LibraryOps(private val context: Context) {
    private val renderer = ShellRenderer()

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    private fun sha256(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    private fun file(session: TvSession) =
        File(context.noBackupFilesDir, "studio-library-${sha256(session.tvId.value.toByteArray())}.json")

    /** Prior file contents, stored by their SHA-256 so a record only names them. */
    private fun blob(sha: String) = File(context.noBackupFilesDir, "studio-library-files/$sha")

    private fun read(session: TvSession): JSONObject = file(session).let {
        if (it.exists()) JSONObject(it.readText()) else JSONObject().put("records", JSONArray())
    }

    private fun save(session: TvSession, value: JSONObject) {
        val target = file(session)
        val temp = File(target.path + ".tmp")
        FileOutputStream(temp).use { it.write(value.toString().toByteArray()); it.fd.sync() }
        check(temp.renameTo(target))
        FileJournal.syncDir(target.parentFile!!)
    }

    private fun token() = RunToken(hex(ByteArray(8).also(SecureRandom()::nextBytes)))

    /** Runs one op's lines and transfer, then its receipt (or its own output) through the renderer's check. */
    private suspend fun write(session: TvSession, op: Op) {
        val step = renderer.render(op)
        var output = ""
        try {
            step.lines.forEach { line ->
                val result = session.exec(line, ExecSpec(step.timeoutMs, step.timeoutMs, step.stdoutCap))
                // A step with a receipt is judged by it (pkill finding no watchdog left exits 1).
                check(result.exit == 0 || step.receipt != null) { context.getString(R.string.cyt_lib_failed) }
                output = result.stdout
            }
            (step.transfer as? Transfer.Push)?.let { session.push(it.src, it.dest) }
        } catch (e: IllegalStateException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The line or file went out, but whether the TV carried it out is not known.
            throw CytError.WriteExecutionUnknown(e.message ?: "write outcome unknown")
        }
        step.receipt?.let { output = readOut(session, it) }
        if (renderer.check(op, output, Prior()) is VerifyResult.Mismatch) throw CytError.VerifiedWriteFailed()
    }

    private suspend fun readOut(session: TvSession, op: Op): String =
        renderer.render(op).lines.map { session.exec(it, ExecSpec.Default).stdout }.joinToString("\n")

    private suspend fun shell(session: TvSession, line: String): List<String> =
        session.exec(ShellLine(line), ExecSpec.Default).stdout.lines().map(String::trim).filter(String::isNotEmpty)

    private fun component(flat: String): Component? = runCatching {
        Component(PackageName(flat.substringBefore('/')), flat.substringAfter('/'))
    }.getOrNull()

    private suspend fun components(session: TvSession, line: String) =
        shell(session, line).filter { '/' in it && ' ' !in it }.mapNotNull(::component)

    private suspend fun homes(session: TvSession) = components(session, "cmd package query-activities --brief $HOME")

    private suspend fun currentHome(session: TvSession) = components(session, "cmd package resolve-activity --brief $HOME").lastOrNull()

    private suspend fun setting(session: TvSession, key: SettingKey): String? =
        shell(session, "settings get ${key.ns.name.lowercase()} ${key.key}").lastOrNull()?.takeIf { it != "null" && it.isNotEmpty() }

    /** The home app's file [name], or null when the TV has none (the pull ends with a non-zero exit). */
    private suspend fun pull(session: TvSession, name: String): ByteArray? = try {
        session.pull(RemotePath(RemoteDir.OVERLAY, listOf(name)), MAX_FILE)
    } catch (e: AdbException) {
        if (e.error !is AdbError.NonZeroExit) throw e
        null
    }

    /** Keeps [bytes] on the phone and gives the ref a push can send. */
    private fun keep(bytes: ByteArray): BlobRef {
        val sha = sha256(bytes)
        val target = blob(sha).apply { parentFile!!.mkdirs() }
        if (!target.isFile) {
            val temp = File(target.path + ".tmp")
            FileOutputStream(temp).use { it.write(bytes); it.fd.sync() }
            check(temp.renameTo(target))
        }
        return BlobRef(Sha256(sha), bytes.size.toLong(), target.path)
    }

    private suspend fun putFile(session: TvSession, name: String, bytes: ByteArray) {
        val ref = keep(bytes)
        write(session, Op.PushAsset(ref, RemotePath(RemoteDir.OVERLAY, listOf(name)), ref.sha256))
    }

    private suspend fun <T> guarded(block: suspend () -> T): T {
        LibraryGuard.mutex.withLock { check(!LibraryGuard.busy.getAndSet(true)) { context.getString(R.string.cyt_lib_busy) } }
        try {
            return block()
        } finally {
            LibraryGuard.busy.set(false)
        }
    }

    /** A copy of this TV's records, oldest first. */
    suspend fun records(session: TvSession): JSONArray = JSONArray(read(session).getJSONArray("records").toString())

    /** Reads the item's files from the shipped library, with the home layout it names, if any. */
    suspend fun prepare(item: JSONObject): LibraryBundle {
        val id = item.getString("id")
        require(Regex("[a-z0-9][a-z0-9-]{0,63}").matches(id))
        val files = listOf("config.json", "wallpaper.jpg").mapNotNull { name ->
            runCatching { context.assets.open("cyt-library/items/$id/$name").use { it.readBytes() } }.getOrNull()?.let { name to it }
        }.toMap()
        require("config.json" in files) { context.getString(R.string.cyt_default_unavailable) }
        ThemeFiles.validateConfig(files.getValue("config.json"))
        val home = item.optString("home").takeIf(String::isNotBlank)?.let { homeId ->
            val catalog = context.assets.open("cyt-library/catalog.json").bufferedReader().use { JSONObject(it.readText()) }.getJSONArray("items")
            prepare((0 until catalog.length()).map(catalog::getJSONObject).first { it.getString("id") == homeId })
        }
        return LibraryBundle(item, files, home)
    }

    /**
     * Writes the bundle (its home layout first) to the home app: a layout replaces the config, a
     * theme adds its wallpaper to the config there, an add-on adds the clock layer. With
     * [useScreen] the home app's screensaver is also chosen. The record is saved as pending before
     * the first write and marked applied after the last.
     */
    suspend fun apply(session: TvSession, bundle: LibraryBundle, useScreen: Boolean) = guarded {
        val value = read(session)
        val names = listOfNotNull(bundle.home, bundle).flatMap { it.files.keys }.toSet()
        val files = JSONObject()
        names.forEach { name -> files.put(name, pull(session, name)?.let { keep(it).sha256.value } ?: JSONObject.NULL) }
        val record = JSONObject().put("operationId", token().value).put("id", bundle.item.getString("id"))
            .put("kind", bundle.item.getString("kind")).put("homePackage", LAUNCHER.pkg.value)
            .put("apps", JSONArray()).put("files", files).put("state", "pending").put("atMs", System.currentTimeMillis())
        val dream = if (useScreen) {
            components(session, "cmd package query-services --brief -a android.service.dreams.DreamService").firstOrNull { it.pkg == LAUNCHER.pkg }
        } else null
        if (dream != null) {
            record.put("screensaver", JSONObject()
                .put("components", setting(session, SettingKey.SCREENSAVER_COMPONENTS) ?: JSONObject.NULL)
                .put("enabled", setting(session, SettingKey.SCREENSAVER_ENABLED) ?: JSONObject.NULL))
        }
        value.getJSONArray("records").put(record)
        save(session, value)
        write(session, Op.Mkdir(RemoteDir.OVERLAY))
        listOfNotNull(bundle.home, bundle).sortedWith { a, b -> RenderSortOrder().compare(a.item, b.item) }.forEach { part ->
            val config = part.files.getValue("config.json")
            val layout = part.item.getString("kind") == "home" || part.item.optString("designType") == "layout"
            putFile(session, "config.json", when {
                layout -> config
                part.item.getString("kind") == "theme" -> ThemeFiles.wallpaperConfig(pull(session, "config.json"), config, useScreen)
                else -> ThemeFiles.clockConfig(pull(session, "config.json") ?: config)
            })
            part.files["wallpaper.jpg"]?.let { putFile(session, "wallpaper.jpg", it) }
        }
        if (dream != null) {
            write(session, Op.SettingsPut(SettingKey.SCREENSAVER_COMPONENTS, dream.flat))
            write(session, Op.SettingsPut(SettingKey.SCREENSAVER_ENABLED, "1"))
        }
        write(session, Op.RestartHome(LAUNCHER))
        save(session, value.also { record.put("state", "applied") })
    }

    /** Undoes the newest record that is not restored yet. */
    suspend fun undo(session: TvSession) {
        val records = read(session).getJSONArray("records")
        val index = (records.length() - 1 downTo 0).firstOrNull { records.getJSONObject(it).optString("state") != "restored" }
            ?: error(context.getString(R.string.cyt_lib_restore_failed))
        undo(session, index, false)
    }

    /**
     * Puts back what record [index] changed and marks it restored. Without [force] only the newest
     * open record can be undone and the guard is claimed here; with it the caller (a restore) holds
     * the guard and picks the order.
     */
    suspend fun undo(session: TvSession, index: Int, force: Boolean) {
        if (force) return putBack(session, index)
        guarded {
            val records = read(session).getJSONArray("records")
            check((index + 1 until records.length()).all { records.getJSONObject(it).optString("state") == "restored" }) {
                context.getString(R.string.cyt_lib_restore_failed)
            }
            putBack(session, index)
        }
    }

    private suspend fun putBack(session: TvSession, index: Int) {
        val value = read(session)
        val record = value.getJSONArray("records").getJSONObject(index)
        if (record.optString("state") == "restored") return
        val files = record.optJSONObject("files") ?: JSONObject()
        files.keys().forEach { name ->
            val path = RemotePath(RemoteDir.OVERLAY, listOf(name))
            if (files.isNull(name)) write(session, Op.RemoveFile(path))
            else write(session, Op.PushAsset(BlobRef(Sha256(files.getString(name)), blob(files.getString(name)).length(), blob(files.getString(name)).path), path, Sha256(files.getString(name))))
        }
        record.optJSONObject("screensaver")?.let { prior ->
            write(session, Op.SettingsPut(SettingKey.SCREENSAVER_COMPONENTS, prior.optString("components").takeUnless { prior.isNull("components") }))
            write(session, Op.SettingsPut(SettingKey.SCREENSAVER_ENABLED, prior.optString("enabled").takeUnless { prior.isNull("enabled") }))
        }
        if (files.length() > 0) write(session, Op.RestartHome(LAUNCHER))
        if (record.optString("kind") == "default-home") {
            val token = RunToken(record.getString("operationId"))
            if (record.optString("state") == "pending") write(session, Op.KillWatchdog(token))
            val prior = component(record.getString("priorHome")) ?: error(context.getString(R.string.cyt_default_failed))
            write(session, Op.SetHome(prior))
            write(session, Op.PressHome)
            if (value.optJSONObject("pending")?.optString("token") == token.value) value.remove("pending")
            if (LibraryGuard.defaultHomePending?.token == token.value) LibraryGuard.defaultHomePending = null
        }
        record.put("state", "restored")
        save(session, value)
    }

    /** The home screens on the TV other than the library's home app. */
    suspend fun originalHomeOptions(session: TvSession): List<OriginalHomeOption> =
        homes(session).filter { it.pkg != LAUNCHER.pkg }.map { OriginalHomeOption(it.pkg.value, it.flat) }

    /** A default-home switch of this TV still waiting for its answer, which holds the guard again. */
    suspend fun resumeDefaultHome(session: TvSession): PendingDefaultHome? {
        val stored = read(session).optJSONObject("pending") ?: return null
        return PendingDefaultHome(session.tvId.value, stored.getString("token"), stored.getString("original"),
            stored.getString("marker"), stored.getLong("deadlineMs")).also {
            LibraryGuard.busy.set(true)
            LibraryGuard.defaultHomePending = it
        }
    }

    /**
     * Makes the library's home app the default home. A watchdog on the TV puts [original] (or the
     * current home) back unless [confirmDefaultHome] comes before it runs out; the guard stays
     * held until the switch is confirmed or cancelled.
     */
    suspend fun beginDefaultHome(session: TvSession, original: String?): PendingDefaultHome {
        val homes = homes(session)
        val unavailable = context.getString(R.string.cyt_default_unavailable)
        val target = homes.firstOrNull { it.pkg == LAUNCHER.pkg } ?: error(unavailable)
        val prior = original?.let(::component) ?: currentHome(session)?.takeIf { it.pkg != target.pkg }
            ?: homes.firstOrNull { it.pkg != target.pkg } ?: error(unavailable)
        LibraryGuard.mutex.withLock { check(!LibraryGuard.busy.getAndSet(true)) { context.getString(R.string.cyt_lib_busy) } }
        val token = token()
        val pending = PendingDefaultHome(session.tvId.value, token.value, prior.flat,
            "${RemoteDir.TMP.path}/home-ok-${token.value}", System.currentTimeMillis() + WINDOW_MS)
        val value = read(session)
        value.getJSONArray("records").put(JSONObject().put("operationId", token.value).put("id", "default-home")
            .put("kind", "default-home").put("priorHome", prior.flat).put("homePackage", target.pkg.value)
            .put("apps", JSONArray()).put("state", "pending").put("atMs", System.currentTimeMillis()))
        value.put("pending", JSONObject().put("token", pending.token).put("original", pending.original)
            .put("marker", pending.marker).put("deadlineMs", pending.deadlineMs))
        save(session, value)
        LibraryGuard.defaultHomePending = pending
        try {
            write(session, Op.Mkdir(RemoteDir.TMP))
            write(session, Op.ArmHomeWatchdog(prior, WATCHDOG_SECONDS, token))
            write(session, Op.SetHome(target))
            write(session, Op.PressHome)
        } catch (e: Exception) {
            // A switch that did not start is put back at once; a stored one that fails to is resumed later.
            runCatching { cancelDefaultHome(session, token.value) }
            release(token.value)
            throw e
        }
        return pending
    }

    /** Keeps the new home: the watchdog's file is written and the watchdog stopped. */
    suspend fun confirmDefaultHome(session: TvSession, token: String) {
        val value = read(session)
        val pending = value.optJSONObject("pending")?.takeIf { it.optString("token") == token }
            ?: error(context.getString(R.string.cyt_default_failed))
        check(System.currentTimeMillis() < pending.getLong("deadlineMs")) { context.getString(R.string.cyt_default_expired) }
        val run = RunToken(token)
        write(session, Op.ConfirmHome(run))
        write(session, Op.KillWatchdog(run))
        write(session, Op.VerifyHome(LAUNCHER))
        val records = value.getJSONArray("records")
        (0 until records.length()).map(records::getJSONObject).first { it.optString("operationId") == token }.put("state", "applied")
        value.remove("pending")
        save(session, value)
        release(token)
    }

    /** Puts the original home back; a switch already settled is left as it is. */
    suspend fun cancelDefaultHome(session: TvSession, token: String) {
        val records = read(session).getJSONArray("records")
        val index = (0 until records.length()).firstOrNull { records.getJSONObject(it).optString("operationId") == token }
        if (index != null && records.getJSONObject(index).optString("state") == "pending") putBack(session, index)
        release(token)
    }

    private fun release(token: String) {
        if (LibraryGuard.defaultHomePending?.token == token) LibraryGuard.defaultHomePending = null
        LibraryGuard.busy.set(false)
    }

    /** Starts [preferred], or the home the newest switch replaced, or the first other home. */
    suspend fun openOriginalHome(session: TvSession, preferred: String?) {
        val records = read(session).getJSONArray("records")
        val prior = (records.length() - 1 downTo 0).map(records::getJSONObject).firstNotNullOfOrNull { it.optString("priorHome").takeIf(String::isNotBlank) }
        val home = (preferred ?: prior)?.let(::component) ?: originalHomeOptions(session).firstOrNull()?.let { component(it.component) }
            ?: error(context.getString(R.string.cyt_default_unavailable))
        write(session, Op.StartActivity(home, true))
    }

    /** Starts the library's home app, which shows the installed look. */
    suspend fun openInstalledTheme(session: TvSession) {
        check(homes(session).any { it.pkg == LAUNCHER.pkg }) { context.getString(R.string.cyt_default_unavailable) }
        write(session, Op.StartActivity(LAUNCHER, true))
    }

    private companion object {
        val LAUNCHER = Component(PackageName("com.gathin.tvhome"), ".MainActivity")
        const val HOME = "-a android.intent.action.MAIN -c android.intent.category.HOME"
        const val MAX_FILE = 4L * 1024 * 1024
        const val WINDOW_MS = 90_000L
        const val WATCHDOG_SECONDS = 150
    }
}
