package tv.garverio.adb.wire

/** The byte stream below the adb frames. */
interface AdbSocket : AutoCloseable {
    /** Read up to [len] bytes into [buf] at [off], returning the count read. */
    suspend fun read(buf: ByteArray, off: Int, len: Int): Int
    /**
     * Sends len bytes of buf from off and returns no count, unlike read.
     */
    suspend fun write(buf: ByteArray, off: Int, len: Int)
    suspend fun flush()
}
