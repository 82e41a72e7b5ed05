package tv.garverio.adb.session

import java.io.File
import tv.garverio.adb.wire.AdbConnection
import tv.garverio.adb.wire.AdbService
import tv.garverio.core.model.BlobRef
import tv.garverio.core.session.InstallOutcome

/** Opens an install stream for [size] bytes and pumps [file] into it under a time cap scaled by [size]. */
internal suspend fun AdbTvSession.installOn(
    conn: AdbConnection,
    size: Long,
    file: File,
    apk: BlobRef,
    onProgress: (Long) -> Unit,
): InstallOutcome {
    val stream = conn.openStream(AdbService.ExecInstall(size))
    val hasher = AdbTvSession.Hasher()
    // Allows 50,000 bytes per second plus 60 s; a 100,000,000-byte file gets 2,000,000 + 60,000 =
    // 2,060,000 ms.
    val cap = (size * 1_000L) / 50_000L + 60_000L
    return try {
        bounded(cap, "install") { pumpInstall(file, hasher, apk, stream, size, onProgress) }
    } finally {
        // Closes on success, failure and timeout alike.
        stream.close()
    }
}
