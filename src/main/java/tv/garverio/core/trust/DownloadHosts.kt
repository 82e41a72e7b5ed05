package tv.garverio.core.trust

import java.net.URI
import java.util.Locale

/**
 * Host allow-list for downloads: only absolute https URLs on the default port, without user
 * info or fragment, whose host is in the list.
 */
object DownloadHosts {
    /** The allowed GitHub download hosts. */
    val ALL: Set<String> = setOf(
        "github.com",
        "api.github.com",
        "objects.githubusercontent.com",
        "release-assets.githubusercontent.com",
    )

    /**
     * Maximum raw URL length. A longer URL is rejected before a [URI] is built.
     */
    const val MAX_URL_LENGTH = 2048

    fun isAllowed(url: String, hosts: Set<String> = ALL): Boolean {
        // This runs first, so an oversized string never reaches the URI parser.
        if (url.length > MAX_URL_LENGTH) return false
        val u = try {
            URI(url)
        } catch (e: Exception) {
            // Any parse failure counts as not allowed.
            return false
        }
        if (!u.isAbsolute || u.isOpaque || u.scheme != "https") return false
        if (u.rawUserInfo != null || u.rawFragment != null) return false
        // -1 means no explicit port, and an explicit 443 is also accepted.
        if (u.port != -1 && u.port != 443) return false
        val host = u.host ?: return false
        // Membership is exact and case-insensitive, so subdomains of listed hosts do not match.
        return host.lowercase(Locale.ROOT) in hosts
    }
}
