package tv.garverio.adb.wire

internal object AdbProtocol {

    // Command words: the ASCII command name read as a little-endian int.
    const val A_SYNC = 0x434E5953
    /**
     * For example, "CNXN" is 0x43 0x4E 0x58 0x4E, which read little-endian is 0x4E584E43.
     */
    const val A_CNXN = 0x4E584E43
    const val A_OPEN = 0x4E45504F
    const val A_OKAY = 0x59414B4F
    const val A_CLSE = 0x45534C43
    const val A_WRTE = 0x45545257
    const val A_AUTH = 0x48545541
    const val A_STLS = 0x534C5453

    const val VERSION = 0x0100_0000

    const val HEADER_BYTES = 24

    const val MAX_PAYLOAD = 1024 * 1024

    /**
     * Control messages are capped at 256 KiB, a quarter of the 1 MiB WRTE cap.
     */
    const val MAX_CONTROL_PAYLOAD = 256 * 1024

    // AUTH payload types.
    const val AUTH_TOKEN = 1
    const val AUTH_SIGNATURE = 2
    const val AUTH_RSAPUBLICKEY = 3

    const val TOKEN_BYTES = 20
    const val RSA_2048_SIGNATURE_BYTES = 256

    const val STLS_VERSION = 0x0100_0000

    const val MIN_PEER_PAYLOAD = 4 * 1024

    /** Banner payload for the CNXN we send. */
    val CONNECT_PAYLOAD: ByteArray = "host::\u0000".toByteArray(Charsets.US_ASCII)

    /** Largest payload accepted for [command]; -1 for an unknown command. */
    fun maxPayloadFor(command: Int): Int = when (command) {
        // These commands carry no payload, so any non-zero length exceeds the limit. With -1, no
        // non-negative length fits.
        A_OKAY, A_SYNC, A_CLSE, A_STLS -> 0
        A_WRTE -> MAX_PAYLOAD
        A_AUTH, A_OPEN, A_CNXN -> MAX_CONTROL_PAYLOAD
        else -> -1
    }

    /**
     * Unknown commands print as eight hex digits, for example 0x00000007.
     */
    fun name(command: Int): String = when (command) {
        A_CNXN -> "CNXN"
        A_OPEN -> "OPEN"
        A_OKAY -> "OKAY"
        A_CLSE -> "CLSE"
        A_WRTE -> "WRTE"
        A_SYNC -> "SYNC"
        A_AUTH -> "AUTH"
        A_STLS -> "STLS"
        else -> "0x%08x".format(command)
    }
}
