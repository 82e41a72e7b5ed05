package tv.garverio.adb.wire

import tv.garverio.core.model.AdbException

/**
 * A single stream's inbound payloads regrouped into exact-size reads.
 *
 * A payload's length has nothing to do with how the data inside it is framed, so [readFully]
 * keeps what it has buffered and reads across payload boundaries until [n] bytes are in hand.
 */
class AdbStreamReader(private val stream: AdbStream) {
    private var buf: ByteArray = FrameCodec.EMPTY
    private var pos = 0
    /**
     * Once the stream has reported close, stream.read() is never called again.
     */
    private var eof = false

    /** Block for the next payload. `false` at stream-close. */
    private suspend fun fill(): Boolean {
        if (eof) return false
        val next = stream.read()
        if (next == null) {
            eof = true
            return false
        }
        // An empty payload is skipped rather than treated as EOF, which would make readFully
        // report a torn struct.
        if (next.isNotEmpty()) {
            buf = next
            pos = 0
        } else return fill()
        return true
    }

    /** `true` once the peer has closed the stream and everything it wrote has been read. */
    val atEof: Boolean get() = eof && pos >= buf.size

    /**
     * Exactly [n] bytes. Returns `null` iff the stream ends **cleanly before any of them**;
     * throws if it ends *inside* them.
     */
    suspend fun readFully(n: Int): ByteArray? {
        require(n >= 0)
        // Zero bytes succeed without reading, even after the stream has closed.
        if (n == 0) return FrameCodec.EMPTY
        val out = ByteArray(n)
        var outPos = 0
        while (outPos < n) {
            // Refill only once the current payload is used up; a close leaves outPos short.
            if (pos >= buf.size && !fill()) break
            val take = minOf(n - outPos, buf.size - pos)
            System.arraycopy(buf, pos, out, outPos, take)
            pos += take
            outPos += take
        }
        // E.g. readFully(4) with 2 bytes before close throws, and with none it returns null.
        return when {
            outPos == n -> out
            outPos == 0 -> null
            else -> throw protocolError("the TV ended the stream mid-packet")
        }
    }

    /** One byte as an unsigned value, or `null` at a clean end of stream. */
    suspend fun readByte(): Int? = readFully(1)?.let { it[0].toInt() and 0xff }

    /** A little-endian `Int`, or `null` at a clean end of stream. */
    suspend fun readIntLe(): Int? = readFully(4)?.let { FrameCodec.getIntLe(it, 0) }

    /**
     * The next payload bytes, at most [max] — payload-sized, not exact-sized. `null` at a clean
     * end of stream.
     */
    suspend fun readChunk(max: Int): ByteArray? {
        require(max > 0)
        // Returns only what remains of one payload and never joins across payloads.
        if (pos >= buf.size && !fill()) return null
        val take = minOf(max, buf.size - pos)
        val out = buf.copyOfRange(pos, pos + take)
        pos += take
        return out
    }

    /** Discard exactly [n] bytes. */
    @Throws(AdbException::class)
    suspend fun skip(n: Long) {
        // A zero or negative n discards nothing.
        var left = n
        while (left > 0) {
            if (pos >= buf.size && !fill()) {
                throw protocolError("the TV ended the stream mid-packet")
            }
            // Capping at the buffered remainder keeps the Int conversion in range for any Long n.
            val take = minOf(left, (buf.size - pos).toLong()).toInt()
            pos += take
            left -= take
        }
    }
}
