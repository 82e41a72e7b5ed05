package tv.garverio.adb.session

import tv.garverio.adb.wire.AdbConnection
import tv.garverio.adb.wire.AdbService
import tv.garverio.adb.wire.SyncClient
import tv.garverio.core.model.RemotePath

/**
 * Pulls [src] over a fresh SYNC stream, capped at [maxBytes] and bounded in
 * time by [bounded]. The stream is closed on every path.
 */
internal suspend fun AdbConnection.pullFrom(
    src: RemotePath,
    maxBytes: Long,
): ByteArray {
    val st = openStream(AdbService.Sync)
    val sync = SyncClient(st, 10000L, "pull")
    try {
        val data =
            bounded(120000L, "pull") {
                sync.pull(src, maxBytes)
            }
        // quit runs only after a successful pull; on failure or timeout the finally block still
        // closes the stream.
        sync.quit()
        return data
    } finally {
        st.close()
    }
}
