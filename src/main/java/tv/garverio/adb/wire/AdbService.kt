package tv.garverio.adb.wire

import tv.garverio.core.model.ShellLine

/** A service the host can open a stream to. */
sealed interface AdbService {
    /** Runs [line] through the v2 shell protocol. */
    data class ShellV2(val line: ShellLine) : AdbService

    /** A streamed install of an APK of [size] bytes. */
    data class ExecInstall(val size: Long) : AdbService

    /** The sync sub-protocol. */
    data object Sync : AdbService

    /** A no-op stream. */
    data object Ping : AdbService
}
