package tv.garverio.app

import java.io.ByteArrayInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import tv.garverio.core.model.BlobRef
import tv.garverio.core.spec.BundledThemeSource
import tv.garverio.core.spec.Theme
import tv.garverio.core.spec.ThemeSource
import tv.garverio.core.store.BlobStore

/**
 * Wraps a [ThemeSource] so that bundled wallpapers are copied into the
 * content-addressed [BlobStore] and themes refer to the stored blob.
 */
class MaterializedThemeSource(
    private val source: ThemeSource,
    private val blobs: BlobStore,
    private val bytesOf: (BlobRef) -> ByteArray? = { BundledThemeSource.bytes(it) },
    private val onError: (String, Throwable?) -> Unit = { _, _ -> },
) : ThemeSource {

    /**
     * The source's themes with bundled wallpapers replaced by stored blobs.
     *
     * A wallpaper not yet stored is stored synchronously; a theme whose
     * wallpaper cannot be stored is left out of the list.
     */
    override fun bundled(): List<Theme> = source.bundled().mapNotNull { theme ->
        val wallpaper = theme.wallpaper
        // A theme without a wallpaper is kept unchanged.
        if (wallpaper == null) theme
        else materialize(theme.id, wallpaper)?.let { theme.copy(wallpaper = it) }
    }

    /**
     * Stores every bundled wallpaper that is not in the blob store yet.
     */
    suspend fun prepare() {
        for (theme in source.bundled()) {
            val wallpaper = theme.wallpaper ?: continue
            // Failures inside put are reported through onError, and the loop carries on with the
            // next theme.
            if (!isBundled(wallpaper) || blobs.get(wallpaper.sha256) != null) continue
            put(theme.id, wallpaper)
        }
    }

    private fun materialize(id: String, ref: BlobRef): BlobRef? {
        // Wallpapers outside the bundle are returned as they are, without a store lookup.
        if (!isBundled(ref)) return ref
        blobs.get(ref.sha256)?.let { return it }
        // Check again under the lock so concurrent callers store a missing
        // wallpaper only once.
        return synchronized(this) {
            // runBlocking holds the thread and the lock until storing finishes, so other callers
            // wait for it.
            blobs.get(ref.sha256) ?: runBlocking { put(id, ref) }
        }
    }

    // Returns null after calling onError when the bytes are missing or storing fails.
    private suspend fun put(id: String, ref: BlobRef): BlobRef? {
        val bytes = bytesOf(ref) ?: run {
            onError("theme $id: wallpaper missing from the resources", null)
            return null
        }
        return try {
            blobs.put(ref.sha256, ByteArrayInputStream(bytes), bytes.size.toLong())
        } catch (e: CancellationException) {
            throw e // propagate cancellation; don't misreport it as a failure
        } catch (e: Exception) {
            onError("theme $id: wallpaper could not be stored", e)
            null
        }
    }

    private fun isBundled(ref: BlobRef) = ref.path.startsWith("bundled:")
}
