package tv.garverio.adb.session

import tv.garverio.adb.wire.AdbStreamReader

/**
 * A null from readChunk is returned unchanged, so callers must handle null.
 */
internal suspend fun installStreamChunk(reader: AdbStreamReader): ByteArray? = reader.readChunk(4096)
