package tv.garverio.adb.session

import tv.garverio.adb.wire.AdbConnection

/**
 * Closes only the connection passed in; exceptions from close reach the caller.
 */
internal suspend fun installLockedClose(old: AdbConnection) {
    old.close()
}
