package tv.garverio.adb.session

import tv.garverio.adb.wire.AdbConnection
import tv.garverio.adb.wire.AdbService

/**
 * Read the `ping` stream until EOF, then return; the stream is closed on
 * every path.
 */
internal suspend fun pingLoop(connection: AdbConnection) {
    val ping = connection.openStream(AdbService.Ping)
    try {
        // Ends only when read returns null. An exception propagates after the stream is closed.
        while (ping.read() != null) {
            // contents are discarded
        }
    } finally {
        ping.close()
    }
}
