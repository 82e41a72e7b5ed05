package tv.garverio.core.spec

import java.security.MessageDigest
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.Sha256

/**
 * The themes the launcher offers out of the box (`default`, `aurora`,
 * `six-columns`), read from `/tv/garverio/core/spec/themes/<id>/` in the
 * `:core:spec` resources.
 *
 * Hashes are computed from the actual wallpaper bytes the first time the
 * catalogue is read, and [bytes] checks a ref against that hash before
 * handing the resource back.
 */
class BundledThemeSource : ThemeSource {
    override fun bundled(): List<Theme> = themes

    companion object {
        const val PREFIX = "bundled:"
        private const val DIR = "/tv/garverio/core/spec/themes"

        // id, display name, description; themes are built in this order.
        private val catalogue: List<Triple<String, String, String>> = listOf(
            Triple("default", "Default", "Black, four tiles a row, the dock at the very bottom."),
            Triple("aurora", "Aurora", "A dark aurora picture on navy behind the apps."),
            Triple("six-columns", "Six columns", "Six smaller tiles a row, one row showing under the dock."),
        )

        /**
         * The bundled configs, read and hashed once per process (JVM
         * `lazy` is thread-safe). A bundled config that does not decode, or
         * a bundled theme missing from the :core:spec resources, fails
         * loudly here instead of silently dropping the theme.
         */
        val themes: List<Theme> by lazy {
            catalogue.map { (id, name, description) ->
                val config = resourceBytes("$DIR/$id/config.json")
                    ?: error("theme $id missing from the :core:spec resources")
                val doc = when (val decoded = LauncherConfigCodec.decode(config)) {
                    is DecodeResult.Ok -> decoded.doc
                    is DecodeResult.Rejected ->
                        error("bundled theme $id does not decode: ${decoded.reason}")
                }
                val wallpaperPath = "$DIR/$id/wallpaper.jpg"
                // A missing wallpaper is not an error. Unlike a missing config, it leaves the
                // theme built with a null wallpaper.
                val wallpaper = resourceBytes(wallpaperPath)?.let { bytes ->
                    BlobRef(
                        sha256 = bytes.sha256(),
                        size = bytes.size.toLong(),
                        // Namespaced with the prefix so [bytes] can find it again.
                        path = "$PREFIX${wallpaperPath.removePrefix("/")}",
                    )
                }
                Theme(id, name, description, doc, wallpaper)
            }
        }

        fun bytes(blob: BlobRef): ByteArray? {
            // Refs without the prefix did not come from this source, so null is returned without
            // any resource lookup.
            if (!blob.path.startsWith(PREFIX)) return null
            // The leading slash dropped when the ref was built is put back, so
            // "bundled:tv/garverio/core/spec/themes/aurora/wallpaper.jpg" reads
            // "/tv/garverio/core/spec/themes/aurora/wallpaper.jpg" again.
            val bytes = resourceBytes("/${blob.path.removePrefix(PREFIX)}") ?: return null
            // The ref carries its own hash; a mismatch means the resource and
            // the ref disagree, so nothing is returned.
            return bytes.takeIf { it.sha256() == blob.sha256 }
        }

        /**
         * Masking with 0xFF keeps negative bytes to two digits (byte -1 gives "ff"), so every hash
         * is 64 lowercase hex characters.
         */
        private fun ByteArray.sha256(): Sha256 =
            Sha256(
                MessageDigest.getInstance("SHA-256").digest(this)
                    .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
            )
    }
}
