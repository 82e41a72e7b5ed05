package tv.garverio.core.store

import java.io.InputStream

import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.Sha256

/**
 * Blob store seam. Blobs are the kept APKs; callers identify a blob by sha256 only.
 */
interface BlobStore {
    /** The cached blob for [sha256]; null if absent. */
    fun get(sha256: Sha256): BlobRef?

    /** Ingest downloaded bytes under the expected [sha256]. */
    suspend fun put(sha256: Sha256, source: InputStream, expectedSize: Long): BlobRef

    /** A blob bundled with the app under [name]. */
    fun bundled(name: String): BlobRef

    /** Evict a sha256. */
    suspend fun delete(sha256: Sha256)
}
