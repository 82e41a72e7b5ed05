package tv.garverio.adb.session

import tv.garverio.adb.wire.AdbStream

/**
 * Hands bs to one write call; this function does no splitting itself.
 */
internal suspend fun installStreamWrite(stream: AdbStream, bs: ByteArray) {
    stream.write(bs)
}
