package tv.garverio.adb.session

import tv.garverio.adb.wire.AdbConnection

/**
 * Suspends until close() returns; any exception from close reaches the caller.
 */
internal suspend fun adoptClose(connection: AdbConnection) {
    connection.close()
}
