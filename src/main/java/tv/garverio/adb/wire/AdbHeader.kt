package tv.garverio.adb.wire

/** Decoded fields of an adb message header. */
internal class AdbHeader(
    val command: Int,
    val arg0: Int,
    val arg1: Int,
    val payloadLength: Int,
    val checksum: Int,
)
