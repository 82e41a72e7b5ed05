package tv.garverio.adb.session

import tv.garverio.adb.wire.SyncClient
import tv.garverio.adb.wire.SyncFailedException
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException
import tv.garverio.core.model.RemotePath

/** Pulls a bounded byte blob over sync. */
internal suspend fun pullBytes(sync: SyncClient, src: RemotePath, maxBytes: Long): ByteArray = try {
    sync.recv(src.absolute, maxBytes)
} catch (e: SyncFailedException) {
    // A sync failure is reported as exit code 1, with its reason cut to 512 characters.
    throw AdbException(AdbError.NonZeroExit(1, e.reason.take(512)))
}
