package tv.garverio.core.spec

import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Profile

internal object DockRankingImpl {

    const val SLOTS = 4

    private const val NETFLIX = "com.netflix.ninja"
    private const val YOUTUBE = "com.google.android.youtube.tv"
    private const val PRIME = "com.amazon.amazonvideo.livingroom"
    private const val DISNEY = "com.disney.disneyplus"

    // Global popularity order, appended after any regional picks.
    private val GLOBAL = listOf(
        NETFLIX, YOUTUBE, PRIME, DISNEY, "com.apple.atve.androidtv.appletv", "com.spotify.tv.android", "com.plexapp.android",
    )

    // Region -> locally-popular streaming apps.
    private val BY_REGION: Map<String, List<String>> = mapOf(
        "IN" to listOf(NETFLIX, YOUTUBE, PRIME, "in.startv.hotstar", "com.jio.media.ondemand", "com.sonyliv", "com.graymatrix.did"),
        "US" to listOf(NETFLIX, YOUTUBE, PRIME, DISNEY, "com.hulu.livingroomplus", "com.wbd.stream", "com.peacocktv.peacockandroid", "com.cbs.ott", "com.tubitv"),
        "GB" to listOf(NETFLIX, YOUTUBE, PRIME, DISNEY, "uk.co.bbc.iplayer"),
        "CA" to listOf(NETFLIX, YOUTUBE, PRIME, DISNEY, "com.wbd.stream"),
        "AU" to listOf(NETFLIX, YOUTUBE, PRIME, DISNEY),
    )

    // Region from a BCP-47 tag: last 2-letter alpha subtag after the first. "en-IN"->"IN", "hi" -> null. A bare
    // uppercase "IN" is also taken as the region.
    fun region(locale: String): String? {
        val subtags = locale.split('-', '_')
        // The first subtag is skipped so a language code is never read as the region. With several
        // matches the last one wins: "zh-Hant-TW" gives "TW".
        val explicit = subtags.drop(1).lastOrNull { it.length == 2 && it.all { c -> c.isLetter() } }
        if (explicit != null) return explicit.uppercase()
        // Only exact uppercase is accepted, so "in" yields null.
        return if (locale.length == 2 && locale.all { it.isUpperCase() }) locale else null
    }

    fun ranking(locale: String): List<PackageName> {
        val regional = region(locale)?.let { BY_REGION[it] }.orEmpty()
        // distinct keeps the first occurrence, so regional order wins. "en-US" gives the US list,
        // then Apple TV, Spotify and Plex.
        return (regional + GLOBAL).distinct().map(::PackageName)
    }

    fun pick(
        profile: Profile?,
        installed: Set<PackageName>,
        hasInputs: Boolean,
        liveTv: PackageName?,
        locale: String,
    ): List<PackageName> {
        // Priority: explicit liveTv > profile.liveTv > none; only kept when inputs exist and it is installed.
        val live = (liveTv ?: profile?.liveTv)?.takeIf { hasInputs && installed.contains(it) }

        // Suggested apps come before the locale ranking, and distinct keeps the first copy. The
        // live app is filtered out here and one slot is held back so it can be appended last.
        val apps = (profile?.suggestedDock.orEmpty() + ranking(locale))
            .filter { it in installed && it != live }
            .distinct()
            .take(if (live != null) SLOTS - 1 else SLOTS)

        // The result never holds more than SLOTS entries, and a kept live app is always the final
        // one.
        return live?.let { apps + it } ?: apps
    }
}
