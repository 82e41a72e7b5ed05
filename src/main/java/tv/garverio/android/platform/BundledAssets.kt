/*
 * Reads files packed into the APK assets: open returns null for a missing asset, while seedIndex
 * treats any of its four seed files being absent as fatal.
 */
package tv.garverio.android.platform

import android.content.Context
import java.io.FileNotFoundException
import java.io.InputStream
import tv.garverio.core.registry.IndexBundle

/** Opens bundled registry files from the APK assets folder (`assets/bundled/`). */
object BundledAssets {
    private const val DIR = "bundled"

    fun open(context: Context, name: String): InputStream? =
        try { context.assets.open("$DIR/$name") } catch (_: FileNotFoundException) { null }

    fun seedIndex(context: Context): IndexBundle {
        // Closes each stream after reading and throws IllegalStateException naming the missing
        // file.
        fun read(name: String): ByteArray =
            open(context, name)?.use { it.readBytes() } ?: error("missing bundled $name")

        return IndexBundle(
            index = read("index.json"),
            indexSig = read("index.json.minisig"),
            keys = read("keys.json"),
            keysSig = read("keys.json.minisig"),
        )
    }
}
