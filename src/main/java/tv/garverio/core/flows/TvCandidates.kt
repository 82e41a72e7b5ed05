package tv.garverio.core.flows

import tv.garverio.core.discovery.DiscoverySource
import tv.garverio.core.discovery.FoundTv

/**
 * Which discoveries are worth offering as a TV to pair with.
 *
 * A discovery seen only through Google Cast, without port 5555 known to be
 * open, is left out when its model reads like a non-TV device (speakers,
 * hubs, displays and the like).
 */
object TvCandidates {
    /**
     * Lowercase substrings, matched against the lowercased model.
     */
    private val NOT_A_TV = listOf(
        "nest hub", "nest audio", "nest mini", "nest wifi",
        "google home", "home mini", "home max", "chromecast audio",
        "cast group", "smart display", "smart clock", "speaker", "soundbar",
    )

    fun isCandidate(tv: FoundTv): Boolean {
        // Exact set equality: a device also found by another source is always kept.
        val castOnly = tv.sources == setOf(DiscoverySource.GOOGLE_CAST)
        if (!castOnly || tv.port5555Open == true) return true
        // No model means nothing to match, so keep it.
        val model = tv.model?.lowercase() ?: return true
        return NOT_A_TV.none { model.contains(it) }
    }
}
