/*
 * Downloads each missing preview on the IO dispatcher, keeping only data with the JPEG marker and
 * a matching SHA-256 when a hash is known, written via a synced temporary file then renamed. Each
 * item fails alone inside its own runCatching; render runs afterward unless destroyed.
 */
package tv.garverio.app

import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun LibraryActivity.loadPreviews(missing: List<JSONObject>) {
        withContext(Dispatchers.IO) { missing.forEach { item -> runCatching {
            val bytes = CloudAccount(this@loadPreviews).downloadLibrary("/api/library/${item.getString("id")}/preview", 2 * 1024 * 1024)
            // Only accept data starting with the JPEG signature
            require(bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
            previewHash(item)?.let { require(sha256(bytes) == it) }
            val target = previewFile(item)
            val temporary = File(cache, "${target.name}.tmp")
            FileOutputStream(temporary).use { it.write(bytes); it.fd.sync() }
            check(temporary.renameTo(target))
        } } }
        if (!isDestroyed) render()
    }
