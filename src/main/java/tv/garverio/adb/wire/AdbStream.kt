package tv.garverio.adb.wire

/** A stream the host opened: [write] sends bytes to the peer; [read] yields the peer's next payload, or `null` once the stream has closed. */
interface AdbStream : AutoCloseable {
    suspend fun write(bytes: ByteArray)

    /**
     * Null means closed; an empty array is a payload, not the end.
     */
    suspend fun read(): ByteArray?
}
