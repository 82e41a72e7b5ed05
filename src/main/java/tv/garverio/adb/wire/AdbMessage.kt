package tv.garverio.adb.wire

/**
 * One adb message: command, two arguments and payload.
 */
internal class AdbMessage(
    val command: Int,
    val arg0: Int,
    val arg1: Int,
    val payload: ByteArray,
) {
    /**
     * Prints the command name, arguments in hex and payload size, never the payload bytes.
     */
    override fun toString(): String =
        "${AdbProtocol.name(command)}[0x%x, 0x%x] payload[${payload.size}]".format(arg0, arg1)
}
