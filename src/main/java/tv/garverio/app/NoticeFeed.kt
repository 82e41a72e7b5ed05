/*
 * Caches the account server's notices per app language so they can be shown offline. The key is
 * "items_" plus the language tag, so each language keeps its own list. fetch asks the server,
 * stores the returned array as JSON text, and returns it. cached reads that text back without any
 * network call.
 */
package tv.garverio.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** The account server's notices (title, body, links[{url, label}]), kept per language for offline use. */
object NoticeFeed {
    private fun key(context: Context) = "items_" + AppLanguage.tag(AppLanguage.wrap(context))

    fun cached(context: Context): List<JSONObject> {
        val saved = context.getSharedPreferences("cleanyourtv_ai_notices", Context.MODE_PRIVATE).getString(key(context), null)
        // If nothing has been saved for this language, or the saved text is not a JSON array of
        // objects, the result is an empty list.
        return runCatching { list(JSONArray(saved)) }.getOrDefault(emptyList())
    }

    fun fetch(context: Context): List<JSONObject> {
        val items = CloudAccount(context).request("/api/notices?lang=" + AppLanguage.tag(AppLanguage.wrap(context))).getJSONArray("items")
        // The cache is written only after the request succeeded and "items" was found; a failure
        // throws to the caller and keeps the old cache.
        context.getSharedPreferences("cleanyourtv_ai_notices", Context.MODE_PRIVATE).edit().putString(key(context), items.toString()).apply()
        return list(items)
    }

    private fun list(items: JSONArray) = (0 until items.length()).map { items.getJSONObject(it) }
}
