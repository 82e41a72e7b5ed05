package tv.garverio.adb.session

import java.io.InputStream

/**
 * The body of [AdbTvSession.readChunk]: one read into [buf], returned as a
 * copy of the bytes read, or `null` at EOF.
 */
internal fun readChunkBody(
    input: InputStream,
    buf: ByteArray,
): ByteArray? {
    val n = input.read(buf)
    // A zero-length read also counts as EOF. The copy stays valid when the next read reuses buf.
    return if (n <= 0) null else buf.copyOf(n)
}
