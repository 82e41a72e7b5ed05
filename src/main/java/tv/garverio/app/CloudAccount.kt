package tv.garverio.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client of the account server: sign-in (link), profile, entitlement, library and support.
 * The link is kept in the prefs file `cleanyourtv_ai_account`; the server's base URL is the
 * `baseUrl` setting there, by default the string resource `cyt_account_server`.
 */
class CloudAccount(context: Context) {
    private val context = context.applicationContext ?: context
    private val prefs = this.context.getSharedPreferences("cleanyourtv_ai_account", Context.MODE_PRIVATE)

    private val baseUrl: String
        get() = prefs.getString("baseUrl", null) ?: context.getString(R.string.cyt_account_server)

    fun linked(): Boolean = !prefs.getString("token", null).isNullOrEmpty()

    fun cachedEmail(): String? = prefs.getString("email", null)

    /** True only when the server says the entitlement is active; any failure counts as not. */
    suspend fun active(): Boolean = linked() && withContext(Dispatchers.IO) {
        runCatching { request("/api/entitlement").optBoolean("active") }.getOrDefault(false)
    }

    /** Links this app to the account of [email]; the server hands out the token. */
    fun signIn(email: String) {
        val reply = request("/api/link", JSONObject().put("email", email.trim()))
        prefs.edit()
            .putString("token", reply.getString("token"))
            .putString("email", reply.getString("email"))
            .putString("accountId", reply.getString("accountId"))
            .apply()
    }

    /** Ends the link on the server (best effort) and forgets it here. */
    fun unlink() {
        if (linked()) runCatching { request("/api/unlink", JSONObject()) }
        prefs.edit().remove("token").remove("email").remove("accountId").apply()
    }

    fun refreshProfile(): JSONObject = request("/api/profile").also(::remember)

    /** The account with its `entitlement` object. */
    fun refreshAccount(): JSONObject = request("/api/account").also { remember(it.getJSONObject("account")) }

    private fun remember(account: JSONObject) {
        prefs.edit().putString("email", account.getString("email")).putString("accountId", account.getString("id")).apply()
    }

    /** GET [path], or POST [body] to it, and read the JSON reply. */
    fun request(path: String, body: JSONObject? = null): JSONObject =
        JSONObject(String(call(path, body, 1024 * 1024), Charsets.UTF_8))

    fun downloadLibrary(path: String, maxBytes: Int): ByteArray = call(path, null, maxBytes)

    private fun call(path: String, body: JSONObject?, maxBytes: Int): ByteArray {
        val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            prefs.getString("token", null)?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code for $path")
            val out = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    if (out.size() > maxBytes) throw IOException("Reply to $path is over $maxBytes bytes")
                }
            }
            return out.toByteArray()
        } finally {
            connection.disconnect()
        }
    }
}
