package tv.garverio.core.store

/**
 * Listable document store seam. Paths are keys relative to the store root.
 */
interface DocumentStore {
    /** Read a single record and decode it with [decode]. */
    suspend fun <T> read(path: String, decode: (ByteArray) -> T): T?

    /** Write [bytes] at [path]. */
    suspend fun write(path: String, bytes: ByteArray)

    /** Remove a single record. */
    suspend fun delete(path: String)

    /** Child paths directly under [dir]. */
    suspend fun list(dir: String): List<String>
}
