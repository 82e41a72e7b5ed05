// STAND-IN, not the real account server: a plain HTTP server on 127.0.0.1 that serves sign-in
// (link), profile, entitlement (always unpaid: billing is not rebuilt), the library catalog and
// previews, notices and support messages from the data files beside it, so that the app's own
// client code (CloudAccount, NoticeFeed) runs in tests and the start command.
package tv.garverio.stubs.account

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

open class AccountServer(dir: File = File("stubs/account"), port: Int = 0) : Closeable {
    private fun read(dir: File, name: String) = JSONObject(File(dir, name).readText()).apply { remove("about") }

    private val accounts = read(dir, "accounts.json").getJSONArray("accounts")
    private val library = read(dir, "library.json")
    private val notices = read(dir, "notices.json")
    private val threads = read(dir, "support.json").getJSONObject("threads")
    private val tokens = ConcurrentHashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> synchronized(this) { serve(exchange) } }
        server.start()
    }

    /** Never paid: a test alone may override this. */
    protected open fun entitlement(account: JSONObject): JSONObject =
        JSONObject().put("active", false).put("capabilities", JSONObject().put("privacy", false))

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val body = if (exchange.requestMethod == "POST") JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }) else null
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = token?.let(tokens::get)
        val reply: Any = when {
            path == "/api/link" && body != null -> link(body.optString("email").trim()) ?: 400
            path == "/api/library" -> library
            path.startsWith("/api/library/") && path.endsWith("/preview") -> preview(path.split("/")[3]) ?: 404
            path == "/api/notices" -> JSONObject().put("items", notices.optJSONArray(query["lang"] ?: "en") ?: notices.getJSONArray("en"))
            account == null -> 401
            path == "/api/unlink" -> JSONObject().also { tokens.remove(token) }
            path == "/api/profile" -> account
            path == "/api/entitlement" -> entitlement(account)
            path == "/api/account" -> JSONObject().put("account", account).put("entitlement", entitlement(account))
            path == "/api/support" -> support(account.getString("id"), body) ?: 400
            else -> 404
        }
        val bytes = when (reply) {
            is ByteArray -> reply
            is JSONObject -> reply.toString().toByteArray()
            else -> ByteArray(0)
        }
        exchange.responseHeaders.add("Content-Type", if (reply is ByteArray) "image/jpeg" else "application/json")
        exchange.sendResponseHeaders(reply as? Int ?: 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The account of [email] (a new one for an unknown address) and a fresh token for it. */
    private fun link(email: String): JSONObject? {
        if (email.isEmpty() || '@' !in email) return null
        val account = (0 until accounts.length()).map(accounts::getJSONObject).firstOrNull { it.getString("email").equals(email, true) }
            ?: JSONObject().put("id", "acct-${accounts.length() + 1}").put("email", email).also { accounts.put(it) }
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return JSONObject().put("token", token).put("email", account.getString("email")).put("accountId", account.getString("id"))
    }

    /** A small JPEG of one colour taken from the item's id, for items of the catalog only. */
    private fun preview(id: String): ByteArray? {
        val items = library.getJSONArray("items")
        if ((0 until items.length()).none { items.getJSONObject(it).getString("id") == id }) return null
        val image = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(id.hashCode() and 0xFFFFFF); fillRect(0, 0, 64, 36); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** The account's thread with the replies held here; a posted text is added first. */
    private fun support(accountId: String, body: JSONObject?): JSONObject? {
        val thread = threads.optJSONArray(accountId) ?: JSONArray().also { threads.put(accountId, it) }
        if (body != null) {
            val text = body.optString("text").trim()
            if (text.isEmpty()) return null
            thread.put(JSONObject().put("from", "user").put("text", text).put("atMs", System.currentTimeMillis()))
        }
        return JSONObject().put("messages", thread)
    }

    override fun close() = server.stop(0)
}

/** Starts the stand-in alone: `main <port> [data dir]`. */
fun main(args: Array<String>) {
    val server = AccountServer(File(args.getOrElse(1) { "stubs/account" }), args.getOrElse(0) { "0" }.toInt())
    println("stand-in account server on ${server.baseUrl}")
}
