package tv.garverio.adb.session

import java.io.File
import java.io.FileInputStream
import tv.garverio.adb.wire.SyncClient
import tv.garverio.adb.wire.SyncFailedException
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException
import tv.garverio.core.model.RemotePath

/**
 * Stream [file] to [dest] over a single SYNC `SEND`, feeding bytes through
 * [AdbTvSession.readChunk] and hashing each chunk into [hasher]; progress is
 * forwarded to [onProgress]. A send rejected by the host ([SyncFailedException])
 * becomes a `NonZeroExit(1, ...)` carrying the truncated reason.
 */
internal suspend fun pushBlock(
    file: File,
    client: SyncClient,
    dest: RemotePath,
    session: AdbTvSession,
    hasher: AdbTvSession.Hasher,
    onProgress: (Long) -> Unit,
) {
    FileInputStream(file).use { fis ->
        val buf = ByteArray(65536)
        // Each chunk is hashed before send receives it, so the digest covers the same bytes that
        // are sent.
        val readChunk: suspend () -> ByteArray? = {
            val chunk = session.readChunk(fis, buf)
            if (chunk != null) hasher.digest.update(chunk)
            chunk
        }
        try {
            client.send(
                dest.absolute,
                420, // 0644
                (session.clock.nowMs() / 1000L).toInt(),
                readChunk,
                { onProgress(it) },
            )
        } catch (e: SyncFailedException) {
            // Only the first 512 characters of the host's reason are kept.
            throw AdbException(AdbError.NonZeroExit(1, e.reason.take(512)))
        }
    }
}
