package tv.garverio.core.registry

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocketFactory

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tv.garverio.core.trust.DownloadHosts

/**
 * The production [HttpFetcher]: `HttpsURLConnection` on the coroutine's dispatcher.
 *
 * - HTTPS **only**; the host gate runs ([DownloadHosts]) before the first open and on
 *   **every** redirect target, so a `Location` header cannot move the download to an
 *   arbitrary host.
 * - Redirects are followed by hand, capped at [maxRedirects].
 * - Every failure becomes a typed [FetchException]. No retry here.
 * - Validators: `If-None-Match` on a plain GET, `Range` + `If-Range` on a resume. This class
 *   does not buffer bodies.
 */
class UrlConnectionFetcher(
    private val urlAllowed: (String) -> Boolean = { DownloadHosts.isAllowed(it) },
    /** Optional TLS socket factory; null keeps the system default. */
    private val sslSocketFactory: SSLSocketFactory? = null,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
    private val maxRedirects: Int = 5,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : HttpFetcher {

    override suspend fun get(url: String, etag: String?, rangeFrom: Long?): HttpResponse =
        withContext(io) {
            // A negative offset fails with IllegalArgumentException, not a FetchException, and
            // before any request is sent.
            require(rangeFrom == null || rangeFrom >= 0)
            var target = url
            // One pass for the first request plus one per allowed redirect.
            for (hop in 0..maxRedirects) {
                if (!urlAllowed(target)) {
                    throw FetchException(FetchFailure.HOST_NOT_ALLOWED, message = "host not allowed: ${hostOf(target)}")
                }
                val conn = open(target)
                try {
                    conn.instanceFollowRedirects = false // followed by hand, host-checked
                    conn.useCaches = false
                    conn.connectTimeout = connectTimeoutMs
                    conn.readTimeout = readTimeoutMs
                    conn.setRequestProperty("User-Agent", USER_AGENT)
                    // Asking for the unencoded body keeps Range offsets and Content-Length in
                    // bytes of the stored file rather than of a compressed form.
                    conn.setRequestProperty("Accept-Encoding", "identity")
                    if (rangeFrom != null) {
                        // Open-ended range starting at `rangeFrom`.
                        conn.setRequestProperty("Range", "bytes=$rangeFrom-")
                        // If the resource changed, If-Range makes the server send the full
                        // body (200) instead of a partial one.
                        if (etag != null) conn.setRequestProperty("If-Range", etag)
                    } else if (etag != null) {
                        conn.setRequestProperty("If-None-Match", etag)
                    }
                    // Reading the status code is what connects, so the network exceptions caught
                    // below surface here.
                    val code = conn.responseCode
                    if (code in REDIRECTS) {
                        val location = conn.getHeaderField("Location")
                            ?: throw FetchException(FetchFailure.HTTP_ERROR, code, "redirect without Location")
                        // The redirect body is never read; the next pass opens a fresh connection
                        // to the resolved target.
                        conn.disconnect()
                        target = try {
                            URL(URL(target), location).toString() // resolves relative Location too
                        } catch (e: Exception) {
                            // An unparsable Location is reported as a host rejection, like any
                            // other target that cannot be checked.
                            throw FetchException(FetchFailure.HOST_NOT_ALLOWED, message = "bad redirect target")
                        }
                        continue
                    }
                    // A missing or negative length becomes null.
                    val length = conn.getHeaderFieldLong("Content-Length", -1L).takeIf { it >= 0 }
                    // Non-2xx codes, including 304 and 416, come back as responses, not
                    // exceptions; errorStream can be null when there is no body.
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    // When a body is returned the connection stays open and the caller owns it
                    // until the body is closed; with no body it is closed here.
                    return@withContext HttpResponse(
                        code = code,
                        etag = conn.getHeaderField("ETag"),
                        body = stream?.let { DisconnectingStream(it, conn) },
                        length = length,
                    ).also { resp -> if (stream == null) conn.disconnect() }
                } catch (e: FetchException) {
                    // Failures raised inside the try still release the connection and keep their
                    // original failure type.
                    conn.disconnect()
                    throw e
                } catch (e: SSLException) {
                    // TLS failures are reported as HTTP_ERROR, not OFFLINE; the message
                    // still carries the cause.
                    conn.disconnect()
                    throw FetchException(
                        FetchFailure.HTTP_ERROR,
                        message = "TLS failed: ${e::class.java.simpleName}",
                        cause = e,
                    )
                } catch (e: UnknownHostException) {
                    conn.disconnect()
                    throw FetchException(FetchFailure.OFFLINE, message = "no DNS answer", cause = e)
                } catch (e: ConnectException) {
                    conn.disconnect()
                    throw FetchException(FetchFailure.OFFLINE, message = "cannot connect", cause = e)
                } catch (e: NoRouteToHostException) {
                    conn.disconnect()
                    throw FetchException(FetchFailure.OFFLINE, message = "no route", cause = e)
                } catch (e: SocketTimeoutException) {
                    conn.disconnect()
                    throw FetchException(FetchFailure.OFFLINE, message = "timed out", cause = e)
                } catch (e: IOException) {
                    // Each more specific catch above is an IOException subtype, so they must stay
                    // ahead of this one.
                    conn.disconnect()
                    throw FetchException(FetchFailure.OFFLINE, message = "connection failed: ${e::class.java.simpleName}", cause = e)
                }
            }
            // Reached only when maxRedirects + 1 responses in a row were all redirects; with the
            // default of 5, that is six.
            throw FetchException(FetchFailure.HTTP_ERROR, message = "more than $maxRedirects redirects")
        }

    private fun open(url: String): HttpURLConnection {
        // This runs outside the try in get, so its exceptions skip the failure mapping there.
        val conn = URL(url).openConnection()
        // HTTPS only, on top of the caller's host gate. Fail closed.
        if (conn !is HttpsURLConnection) {
            throw FetchException(FetchFailure.HOST_NOT_ALLOWED, message = "not https")
        }
        sslSocketFactory?.let { conn.sslSocketFactory = it }
        return conn
    }

    /**
     * The body stream plus its connection: closing the stream closes the connection, so the
     * caller's `use { }` on the stream is all the cleanup the descriptor needs.
     */
    private class DisconnectingStream(
        input: InputStream,
        private val conn: HttpURLConnection,
    ) : FilterInputStream(input) {
        override fun close() {
            try {
                super.close()
            } finally {
                // Runs even if closing the stream throws.
                conn.disconnect()
            }
        }
    }

    companion object {
        val REDIRECTS = setOf(301, 302, 303, 307, 308)

        const val USER_AGENT = "Mozilla/5.0"

        fun hostOf(url: String): String =
            try { URL(url).host } catch (e: Exception) { "?" }
    }
}
