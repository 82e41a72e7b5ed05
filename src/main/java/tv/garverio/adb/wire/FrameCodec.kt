package tv.garverio.adb.wire

/**
 * The adb message frame: a 24-byte little-endian header (command, arg0, arg1, payload length,
 * payload checksum, magic = command xor -1) followed by the payload.
 */
internal object FrameCodec {
    val EMPTY = ByteArray(0)

    fun putIntLe(buf: ByteArray, off: Int, v: Int) {
        for (i in 0 until 4) buf[off + i] = (v ushr (8 * i)).toByte()
    }

    fun getIntLe(buf: ByteArray, off: Int): Int =
        (0 until 4).fold(0) { acc, i -> acc or ((buf[off + i].toInt() and 0xff) shl (8 * i)) }

    /** Sum of the payload bytes read as unsigned values. */
    private fun checksum(payload: ByteArray, off: Int, len: Int): Int {
        var sum = 0
        for (i in off until off + len) sum += payload[i].toInt() and 0xff
        return sum
    }

    fun encode(command: Int, arg0: Int, arg1: Int, payload: ByteArray = EMPTY, off: Int = 0, len: Int = payload.size): ByteArray {
        val out = ByteArray(AdbProtocol.HEADER_BYTES + len)
        putIntLe(out, 0, command)
        putIntLe(out, 4, arg0)
        putIntLe(out, 8, arg1)
        putIntLe(out, 12, len)
        putIntLe(out, 16, checksum(payload, off, len))
        putIntLe(out, 20, command xor -1)
        System.arraycopy(payload, off, out, AdbProtocol.HEADER_BYTES, len)
        return out
    }

    /** Fills [buf]; false when the socket ends before the first byte, a protocol error inside it. */
    private suspend fun readFully(s: AdbSocket, buf: ByteArray): Boolean {
        var got = 0
        while (got < buf.size) {
            val n = s.read(buf, got, buf.size - got)
            if (n < 0) {
                if (got == 0) return false
                throw protocolError("the TV ended the connection mid-message")
            }
            got += n
        }
        return true
    }

    private fun decode(h: ByteArray): AdbHeader {
        if (getIntLe(h, 20) != getIntLe(h, 0) xor -1) throw protocolError("bad message magic")
        return AdbHeader(getIntLe(h, 0), getIntLe(h, 4), getIntLe(h, 8), getIntLe(h, 12), getIntLe(h, 16))
    }

    /** The next message, or null at a clean end of stream before a header. */
    suspend fun readMessage(s: AdbSocket): AdbMessage? {
        val h = ByteArray(AdbProtocol.HEADER_BYTES)
        if (!readFully(s, h)) return null
        val header = decode(h)
        if (header.payloadLength < 0 || header.payloadLength > AdbProtocol.maxPayloadFor(header.command)) {
            throw protocolError("${AdbProtocol.name(header.command)} with a payload of ${header.payloadLength} bytes")
        }
        val payload = if (header.payloadLength == 0) EMPTY else ByteArray(header.payloadLength)
        if (payload.isNotEmpty() && !readFully(s, payload)) throw protocolError("the TV ended the connection mid-message")
        if (checksum(payload, 0, payload.size) != header.checksum) throw protocolError("bad payload checksum")
        return AdbMessage(header.command, header.arg0, header.arg1, payload)
    }
}
