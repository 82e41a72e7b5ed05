package tv.garverio.adb.session

import tv.garverio.core.model.RemotePath
import tv.garverio.core.model.ShellLine

/**
 * The fixed shell lines the session sends, written exactly once.
 */
internal object SessionLines {
    val GETPROP = ShellLine("getprop")
    val BOOT_ID = ShellLine("cat /proc/sys/kernel/random/boot_id")
    /**
     * Read-only pm query: "path" is not in PmGuard's write verbs, so the guard lets it through.
     */
    val PM_PATH_ANDROID = ShellLine("pm path android")
    val REBOOT = ShellLine("reboot")

    /**
     * Hashes the remote file at [path], single-quoted.
     */
    fun sha256sum(path: RemotePath): ShellLine =
        ShellLine("sha256sum '${path.absolute}'")
}
