/*
 * Supplies restore wording from a bundled JSON asset that is cached after the first read, then
 * swaps in an Android string resource named by the matching JSON key when one exists.
 */
package tv.garverio.app

import android.content.Context
import org.json.JSONObject

object RestoreCopy {
    private var messages: JSONObject? = null
    /**
     * A missing or malformed asset yields an empty object, which is cached as well, so every key
     * falls back to itself.
     */
    private fun data(context: Context): JSONObject = messages ?: runCatching {
        context.assets.open("cyt-restore-copy.json").bufferedReader().use { JSONObject(it.readText()) }
    }.getOrElse { JSONObject() }.also { messages = it }
    fun of(context: Context, key: String): String = text(context, data(context).optString(key, key))
    /** Said when a library write went out but its outcome is unknown: a restore settles it. */
    fun pendingMessage(context: Context): String = of(context, "cyt_restore_pending")
    fun text(context: Context, source: String): String {
        val values = data(context)
        // Reverse lookup takes the first key whose value equals the text, and unknown text comes
        // back unchanged.
        val key = values.keys().asSequence().firstOrNull { values.optString(it) == source }
            ?: return source
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id == 0) source else context.getString(id)
    }
}
