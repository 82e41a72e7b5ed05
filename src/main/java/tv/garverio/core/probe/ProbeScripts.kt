package tv.garverio.core.probe

import tv.garverio.core.model.PACKAGE_RE
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.RemoteDir
import tv.garverio.core.model.RemotePath
import tv.garverio.core.model.ShellLine

/** The shell lines the probe runs on the device, and builders for the parameterized ones. */
object ProbeScripts {
    const val LEANBACK_ARGS = "-a android.intent.action.MAIN -c android.intent.category.LEANBACK_LAUNCHER"
    const val LAUNCHER_ARGS = "-a android.intent.action.MAIN -c android.intent.category.LAUNCHER"
    const val HOME_ARGS = "-a android.intent.action.MAIN -c android.intent.category.HOME"
    /** Separates the sections of a multi-command output. */
    const val MARK = "@@cyt@@"
    const val NOOP_FILE = "noop.apk"
    const val SCREEN_FILE = "probe-screen.png"

    val FACTS = ShellLine("getprop; ${mark("meminfo")}; cat /proc/meminfo; ${mark("gms")}; pm path com.google.android.gms")
    val PACKAGES = ShellLine("pm list packages -f")
    val DISABLED = ShellLine("pm list packages -d")
    /** A filtered `dumpsys package` listing: the section headers, and per package its header,
     *  code path, version code, flags and user 0 state.
     */
    val PACKAGE_FLAGS = ShellLine("dumpsys package packages | grep -E '^(Packages:|Hidden system packages:)|^ +(Package \\[|codePath=|versionCode=|pkgFlags=|User 0: )'")

    val HOME = ShellLine("cmd package query-activities --brief $HOME_ARGS; ${mark("resolved")}; cmd package resolve-activity --brief $HOME_ARGS")
    val HOME_RESOLVED = ShellLine("cmd package resolve-activity --brief $HOME_ARGS")

    /** Leanback launcher activities, then, after a marker, the ordinary launcher activities. */
    val LAUNCHABLE = ShellLine("cmd package query-activities --brief $LEANBACK_ARGS; ${mark("launcher")}; cmd package query-activities --brief $LAUNCHER_ARGS")

    val INPUTS = ShellLine("dumpsys tv_input; ${mark("hdmi")}; dumpsys hdmi_control")

    val SETTINGS = ShellLine("settings list secure; ${mark("global")}; settings list global")

    val HOME_FOCUS = ShellLine("dumpsys activity activities | grep -E 'ResumedActivity'")

    /** The kernel's per-boot identifier. */
    val BOOT_ID = ShellLine("cat /proc/sys/kernel/random/boot_id")

    val FREE_DATA = ShellLine("df -k /data")

    /**
     * The directory is created first so screencap has somewhere to write, and the && skips the
     * capture if mkdir fails.
     */
    val SCREENSHOT = ShellLine("mkdir -p ${RemoteDir.TMP.path} && screencap -p ${RemoteDir.TMP.path}/$SCREEN_FILE")
    val SCREENSHOT_CLEANUP = ShellLine("rm -f ${RemoteDir.TMP.path}/$SCREEN_FILE")

    val MKDIR_TMP = ShellLine("mkdir -p ${RemoteDir.TMP.path}")

    val NOOP_PACKAGE = PackageName("tv.garverio.noop")
    val NOOP_INSTALL = ShellLine("pm install -r ${RemoteDir.TMP.path}/$NOOP_FILE")
    val NOOP_UNINSTALL = ShellLine("pm uninstall ${NOOP_PACKAGE.value}")
    val NOOP_CLEANUP = ShellLine("rm -f ${RemoteDir.TMP.path}/$NOOP_FILE")

    /** The full argv of every process. */
    val PS_ARGS = ShellLine("ps -A -o ARGS")

    /**
     * With -o, each match prints on its own line. That leaves only cname values, the begin and end
     * bounds of the configured networks, and the "ID: n SSID" lines.
     */
    val WIFI_OWNERS = ShellLine("dumpsys wifi | grep -o -E -e 'cname=[^ ]*' -e 'Configured networks (Begin|End)' -e 'ID: -?[0-9]+ SSID'")

    val screenPath = RemotePath(RemoteDir.TMP, listOf(SCREEN_FILE))
    val noopPath = RemotePath(RemoteDir.TMP, listOf(NOOP_FILE))
    val overlayConfig = RemotePath(RemoteDir.OVERLAY, listOf("config.json"))

    /** Every fixed shell line, by name. */
    val all: Map<String, ShellLine> = linkedMapOf(
        "FACTS" to FACTS, "PACKAGES" to PACKAGES, "DISABLED" to DISABLED,
        "PACKAGE_FLAGS" to PACKAGE_FLAGS, "HOME" to HOME, "HOME_RESOLVED" to HOME_RESOLVED,
        "LAUNCHABLE" to LAUNCHABLE, "INPUTS" to INPUTS, "SETTINGS" to SETTINGS,
        "HOME_FOCUS" to HOME_FOCUS, "BOOT_ID" to BOOT_ID, "FREE_DATA" to FREE_DATA,
        "SCREENSHOT" to SCREENSHOT, "SCREENSHOT_CLEANUP" to SCREENSHOT_CLEANUP,
        "MKDIR_TMP" to MKDIR_TMP, "NOOP_INSTALL" to NOOP_INSTALL,
        "NOOP_UNINSTALL" to NOOP_UNINSTALL, "NOOP_CLEANUP" to NOOP_CLEANUP,
        "PS_ARGS" to PS_ARGS, "WIFI_OWNERS" to WIFI_OWNERS,
    )

    private fun mark(label: String) = "echo '$MARK $label'"
    /** Single-quoted. Anything that would need escaping (a quote, or a character outside
     *  printable ASCII) is refused rather than escaped.
     */
    private fun quote(s: String): String {
        // When there is no quote inside, single quotes make the shell take every character
        // literally. Refusing quotes and control or non-ASCII characters keeps that true.
        require(!s.contains('\'') && s.all { it >= ' ' && it < '\u007f' }) { "refusing to quote $s" }
        return "'$s'"
    }

    fun signerPath(token: String) = RemotePath(RemoteDir.TMP, listOf("signer-$token.apk"))
    fun signerCleanup(path: RemotePath) = ShellLine("rm -f ${quote(path.absolute)}")
    fun fileSha256(path: RemotePath) = ShellLine("sha256sum ${quote(path.absolute)}")
    /** Hashes the installed `base.apk` of [pkg] on the device, taking its path from `pm path`. */
    fun installedSha256(pkg: PackageName): ShellLine {
        require(PACKAGE_RE.matches(pkg.value))
        // The escaped \$ reaches the shell, not Kotlin. head -n 1 keeps the first base.apk line,
        // and ${p#package:} strips the "package:" prefix. The double quotes keep a path with
        // spaces as a single argument.
        return ShellLine("p=\$(pm path ${quote(pkg.value)} | grep base.apk | head -n 1); sha256sum \"\${p#package:}\"")
    }

    /** Copies the installed `base.apk` of [pkg] to [dest] in the temp directory, only if it is
     *  at most [cap] bytes.
     */
    fun copyApk(pkg: PackageName, dest: RemotePath, cap: Long): ShellLine {
        require(PACKAGE_RE.matches(pkg.value) && dest.dir == RemoteDir.TMP && cap > 0)
        // Every step is joined with &&, so nothing is copied if pm path found no base.apk or the
        // file is larger than cap bytes.
        return ShellLine(
            "mkdir -p ${RemoteDir.TMP.path} && p=\$(pm path ${quote(pkg.value)} | grep base.apk | head -n 1)" +
                " && [ -n \"\$p\" ] && [ \"\$(stat -c %s \"\${p#package:}\")\" -le $cap ]" +
                " && cp \"\${p#package:}\" ${quote(dest.absolute)}",
        )
    }
    /** `pgrep -f [c]leanyourtv-rollback-<token>`: the bracket keeps this search command from
     *  matching its own shell.
     */
    fun watchdogAlive(token: String) = ShellLine("pgrep -f ${quote("[c]leanyourtv-rollback-$token")}")
}
