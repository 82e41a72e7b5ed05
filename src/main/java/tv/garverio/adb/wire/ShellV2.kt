package tv.garverio.adb.wire

/** One packet of the shell protocol v2 that the TV sends. */
sealed interface ShellPacket {
    class Stdout(val bytes: ByteArray) : ShellPacket
    class Stderr(val bytes: ByteArray) : ShellPacket
    class Exit(val code: Int) : ShellPacket
}

/** The shell protocol v2 codec: `[id u8][len u32 LE][data]` packets. */
object ShellV2 {
    private const val STDOUT = 1
    private const val STDERR = 2
    private const val EXIT = 3

    /** The next stdout, stderr or exit packet; other ids are skipped. Null at a clean end of stream. */
    suspend fun next(r: AdbStreamReader): ShellPacket? {
        while (true) {
            val id = r.readByte() ?: return null
            val len = r.readIntLe() ?: throw protocolError("the TV ended the stream mid-packet")
            if (len < 0 || len > AdbProtocol.MAX_PAYLOAD) throw protocolError("shell packet of $len bytes")
            when (id) {
                STDOUT -> return ShellPacket.Stdout(data(r, len))
                STDERR -> return ShellPacket.Stderr(data(r, len))
                EXIT -> {
                    if (len != 1) throw protocolError("shell exit packet of $len bytes")
                    return ShellPacket.Exit(data(r, 1)[0].toInt() and 0xff)
                }
                else -> r.skip(len.toLong())
            }
        }
    }

    private suspend fun data(r: AdbStreamReader, len: Int): ByteArray =
        r.readFully(len) ?: throw protocolError("the TV ended the stream mid-packet")
}
