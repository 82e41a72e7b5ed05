// A stand-in Android TV for tests and the start command (not part of the app): the live TV behind
// the shell — its files, processes, boot and package manager rules, all kept over TvData.
package tv.garverio.stubs.tv

import java.security.MessageDigest
import java.util.TreeMap
import java.util.UUID

/** A file (bytes) or a directory (null bytes) of the TV. */
class FileNode(var bytes: ByteArray?, var mode: Int, var mtimeSec: Long) {
    val isDir: Boolean get() = bytes == null
}

/** A running process: its command line, and the thread that runs it for shell jobs. */
class Proc(val pid: Int, val cmdline: String, @Volatile var thread: Thread? = null)

class TvState(val data: TvData) {
    /** Every command that reads or changes the state holds this lock. */
    val lock = Any()
    private val fs = TreeMap<String, FileNode>()
    @Volatile var bootId: String = UUID.randomUUID().toString()
        private set
    private val procs = LinkedHashMap<Int, Proc>()
    private var nextPid = 1

    init {
        mkdirs("/")
        for ((path, content) in data.files) {
            if (path.endsWith("/")) mkdirs(path) else put(path, TvData.bytesOf(content), 420)
        }
        for (p in data.packages) {
            if (p.path.isEmpty()) p.path = (if (p.system) "/system/app/${p.name}/${p.name}.apk" else "/data/app/${p.name}-1/base.apk")
            // A package the data file lists without its APK gets one built from its own record.
            if (node(p.path) == null) put(p.path, ApkFile.build(p), 420)
        }
        boot(first = true)
    }

    // ---- files ----

    fun norm(path: String): String {
        val out = ArrayList<String>()
        for (seg in path.split('/')) when (seg) {
            "", "." -> Unit
            ".." -> if (out.isNotEmpty()) out.removeAt(out.size - 1)
            else -> out += seg
        }
        return "/" + out.joinToString("/")
    }

    private fun parent(path: String): String = norm(path).substringBeforeLast('/').ifEmpty { "/" }

    fun node(path: String): FileNode? {
        val p = norm(path)
        virtual(p)?.let { return FileNode(it, 292, nowSec()) }
        return fs[p]
    }

    /** Files the kernel makes up from the running system. */
    private fun virtual(p: String): ByteArray? = when (p) {
        "/proc/sys/kernel/random/boot_id" -> "$bootId\n".toByteArray()
        "/proc/meminfo" -> ("MemTotal:       %8d kB\nMemFree:        %8d kB\nMemAvailable:   %8d kB\n")
            .format(data.memTotalKb, data.memTotalKb / 4, data.memTotalKb / 2).toByteArray()
        else -> null
    }

    fun read(path: String): ByteArray? = node(path)?.bytes

    fun isDir(path: String): Boolean = norm(path) == "/proc" || node(path)?.isDir == true

    /** Writes a file, making its parent folders; no permission check (the system itself writes). */
    fun put(path: String, bytes: ByteArray, mode: Int = 420) {
        mkdirs(parent(path))
        val p = norm(path)
        val old = fs[p]
        fs[p] = FileNode(bytes, old?.mode ?: mode, nowSec())
    }

    fun append(path: String, bytes: ByteArray) {
        val old = read(path) ?: ByteArray(0)
        put(path, old + bytes)
    }

    fun mkdirs(path: String) {
        var p = norm(path)
        val todo = ArrayList<String>()
        while (fs[p] == null) {
            todo += p
            if (p == "/") break
            p = parent(p)
        }
        todo.forEach { fs[it] = FileNode(null, 0x1f9, nowSec()) }
    }

    /** Children names of a directory. */
    fun list(dir: String): List<String> {
        val p = norm(dir)
        val prefix = if (p == "/") "/" else "$p/"
        return fs.subMap(prefix, prefix + Char.MAX_VALUE).keys
            .map { it.removePrefix(prefix) }.filter { it.isNotEmpty() && '/' !in it }
    }

    fun remove(path: String) {
        val p = norm(path)
        fs.subMap("$p/", "$p/" + Char.MAX_VALUE).clear()
        fs.remove(p)
    }

    /** The shell user writes only to its temp folder and shared storage. */
    fun writable(path: String): Boolean {
        val p = norm(path)
        return WRITABLE.any { p == it || p.startsWith("$it/") }
    }

    fun dataUsedKb(): Long =
        data.dataUsedKb + fs.subMap("/data/", "/data/" + Char.MAX_VALUE).values.sumOf { (it.bytes?.size ?: 0).toLong() } / 1024

    /** The system image: every file outside /data and shared storage. */
    fun systemKb(): Long = fs.filterKeys { !it.startsWith("/data/") && !it.startsWith("/sdcard/") && !it.startsWith("/storage/") }
        .values.sumOf { (it.bytes?.size ?: 0).toLong() } / 1024 + 1

    fun dataFreeKb(): Long = maxOf(0, data.dataTotalKb - dataUsedKb())

    // ---- processes ----

    fun processes(): List<Proc> = synchronized(procs) { procs.values.toList() }

    fun spawn(cmdline: String, thread: Thread? = null): Proc = synchronized(procs) {
        Proc(nextPid++, cmdline, thread).also { procs[it.pid] = it }
    }

    fun exited(proc: Proc) {
        synchronized(procs) { procs.remove(proc.pid) }
    }

    fun kill(proc: Proc) {
        exited(proc)
        proc.thread?.interrupt()
    }

    /**
     * Starts the system afresh: a new boot id, the processes of the data file, and on screen the
     * home activity (at the first boot, the data file's resumed activity if it names one).
     */
    fun boot(first: Boolean = false) {
        synchronized(procs) {
            procs.values.forEach { it.thread?.interrupt() }
            procs.clear()
            nextPid = 1
            data.processes.forEach { spawn(it) }
            nextPid = maxOf(nextPid, 1000)
        }
        bootId = UUID.randomUUID().toString()
        data.dream = null
        val shown = data.resumed?.takeIf { first && startable(it) } ?: resolveHome()
        data.resumed = shown
        shown?.let { startProcess(it.substringBefore('/')) }
    }

    fun startProcess(pkg: String) {
        if (processes().none { it.cmdline == pkg }) spawn(pkg)
    }

    // ---- package manager ----

    fun livePackages(): List<Pkg> = data.packages.filter { it.live }

    /** Activities (or services) of live packages whose filter takes [action] and [categories]. */
    fun query(services: Boolean, action: String?, categories: List<String>): List<Pair<Pkg, Comp>> =
        livePackages().flatMap { p -> (if (services) p.services else p.activities).map { p to it } }
            .filter { it.second.matches(action, categories) }
            .sortedByDescending { it.second.priority }

    fun homeClaimants(): List<Pair<Pkg, Comp>> = query(false, MAIN, listOf(HOME))

    /** The activity HOME goes to: the preferred one, else the single highest claimant, else the chooser. */
    fun resolveHome(): String? {
        val claimants = homeClaimants()
        val flats = claimants.map { (p, c) -> p.flat(c.name) }
        data.home?.let { h -> flats.firstOrNull { same(it, h) }?.let { return it } }
        if (claimants.isEmpty()) return null
        val top = claimants.filter { it.second.priority == claimants[0].second.priority }
        return if (top.size == 1) flats[0] else RESOLVER
    }

    /** Finds the live activity that [flat] names ("pkg/.Cls" or "pkg/pkg.Cls"). */
    fun activity(flat: String): Pair<Pkg, Comp>? {
        val pkgName = flat.substringBefore('/')
        val p = data.pkg(pkgName) ?: return null
        val cls = p.fullClass(flat.substringAfter('/'))
        val c = p.activities.firstOrNull { p.fullClass(it.name) == cls } ?: return null
        return p to c
    }

    fun startable(flat: String): Boolean = flat == RESOLVER || activity(flat)?.first?.live == true

    fun same(a: String, b: String): Boolean {
        val pa = data.pkg(a.substringBefore('/')) ?: return a == b
        return a.substringBefore('/') == b.substringBefore('/') &&
            pa.fullClass(a.substringAfter('/')) == pa.fullClass(b.substringAfter('/'))
    }

    /**
     * Installs [apk] as pm does and returns pm's answer: "Success" or "Failure [CODE: detail]".
     * An update must keep the signer and may not lower the version code.
     */
    fun install(apk: ByteArray, allowDowngrade: Boolean = false): String {
        val info = ApkFile.parse(apk) ?: return "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse APK]"
        val cert = ApkFile.signer(apk)
            ?: return "Failure [INSTALL_PARSE_FAILED_NO_CERTIFICATES: No signature found in package of version 2 or newer for package ${info.name}]"
        val old = data.pkg(info.name)
        if (old != null && !old.signerBytes.contentEquals(cert)) {
            return "Failure [INSTALL_FAILED_UPDATE_INCOMPATIBLE: Package ${info.name} signatures do not match previously installed version; ignoring!]"
        }
        if (old != null && info.versionCode < old.versionCode && !allowDowngrade) {
            return "Failure [INSTALL_FAILED_VERSION_DOWNGRADE: Downgrade detected: Update version code ${info.versionCode} is older than current ${old.versionCode}]"
        }
        if (apk.size / 1024 >= dataFreeKb()) return "Failure [INSTALL_FAILED_INSUFFICIENT_STORAGE]"
        val n = (old?.path?.let { Regex("-(\\d+)/base\\.apk$").find(it)?.groupValues?.get(1)?.toInt() } ?: 0) + 1
        val path = "/data/app/${info.name}-$n/base.apk"
        old?.path?.takeIf { it.startsWith("/data/app/") }?.let { remove(parent(it)) }
        put(path, apk, 420)
        val p = old ?: Pkg(info.name).also { data.packages += it }
        p.updated = p.updated || p.system
        p.path = path
        p.versionCode = info.versionCode
        p.versionName = info.versionName
        p.signer = TvData.contentOf(cert)
        p.activities = info.activities.toMutableList()
        p.services = info.services.toMutableList()
        p.permissions = info.permissions.toMutableList()
        p.installed = true
        return "Success"
    }

    companion object {
        const val MAIN = "android.intent.action.MAIN"
        const val HOME = "android.intent.category.HOME"
        const val RESOLVER = "android/com.android.internal.app.ResolverActivity"
        val WRITABLE = listOf("/data/local/tmp", "/sdcard", "/storage/emulated/0")

        fun nowSec(): Long = System.currentTimeMillis() / 1000

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** A short hex id as Android prints object identities, taken from [s]. */
        fun hexId(s: String): String = "%07x".format(s.hashCode() and 0xfffffff)
    }
}
