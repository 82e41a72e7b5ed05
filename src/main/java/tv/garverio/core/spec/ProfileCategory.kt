package tv.garverio.core.spec

import tv.garverio.core.model.GroupDefault
import tv.garverio.core.model.PackageGroup
import tv.garverio.core.model.PackageName

/**
 * Closed set of profile categories.
 *
 * `alwaysAsk` categories always ask the user about their rows;
 * category-wide defaults can never switch one off.
 */
enum class ProfileCategory(
    val id: String,
    private val title: String,
    /** e.g. "More tracking services". */
    private val askTitle: String?,
    val alwaysAsk: Boolean,
) {
    ADS("ads", "Adverts and sponsored rows", "More promoted content", alwaysAsk = false),
    TRACKING("tracking", "Tracking and analytics", "More tracking services", alwaysAsk = false),
    PRELOADS("preloads", "Apps nobody asked for", "Apps you may not use", alwaysAsk = false),
    BRAND("brand", "%s extras", "More %s features", alwaysAsk = false),
    DEMO("demo", "Shop and demo mode", "Shop and demo mode", alwaysAsk = false),
    OTHER("other", "Other background services", "More background services", alwaysAsk = false),
    STREAMING("streaming", "Streaming apps you may not use", null, alwaysAsk = true),
    VOICE("voice", "Voice assistant", null, alwaysAsk = true),
    CASTING("casting", "Casting and mirroring", null, alwaysAsk = true),
    SCREENSAVER("screensaver", "Photo screensaver", null, alwaysAsk = true),
    ACCESSIBILITY("accessibility", "Accessibility helpers", null, alwaysAsk = true),
    /** Its default never switches updates off. */
    UPDATES("updates", "Software updates", null, alwaysAsk = true),
    HOME("home", "Needed for the new home screen", null, alwaysAsk = false);

    /** The default verdict for a group in this category. */
    fun default(ask: Boolean): GroupDefault = when {
        // HOME is checked first, so it stays KEEP even when ask is true.
        this == HOME -> GroupDefault.KEEP
        // alwaysAsk overrides ask = false, so UPDATES with ask = false still gives ASK.
        alwaysAsk || ask -> GroupDefault.ASK
        else -> GroupDefault.DISABLE
    }

    /** Group id for an ordinary (non-always-ask) group with the given optional flag. */
    fun groupId(ask: Boolean): String =
        if (ask && !alwaysAsk && this != HOME) "$id-optional" else id

    /** Titles containing "%s" get interpolated with the brand name. */
    fun title(ask: Boolean, brand: String): String {
        // Always-ask categories and HOME have no askTitle, so they fall back to the plain title
        // even when ask is true.
        val t = if (ask && askTitle != null) askTitle else title
        // Only titles with "%s" go through format, so with brand "X", BRAND gives "X extras".
        return if ("%s" in t) t.format(brand) else t
    }

    companion object {
        /**
         * Matches the lowercase id, not the enum name, and throws IllegalArgumentException on no
         * match.
         */
        fun of(id: String): ProfileCategory =
            entries.firstOrNull { it.id == id }
                ?: throw IllegalArgumentException("unknown category $id")

        /**
         * Classify a group title with soft English keyword matching into
         * (category, optional).
         */
        fun guess(title: String): Pair<ProfileCategory, Boolean> {
            // All keywords are lowercase, so matching ignores case.
            val t = title.lowercase()
            // The optional flag is independent of the category, so "Optional telemetry" gives
            // (TRACKING, true).
            val ask = listOf(
                "personal choice", "by choice", "owner's choice", "optional",
                "comment out", "skip to keep", "re-enable the ones you use", "off by choice",
            ).any { it in t }
            // Order decides overlaps: "Streaming apps" hits STREAMING before the broad "apps"
            // keyword sends it to PRELOADS.
            val c = when {
                // Checked in order; the first match wins.
                listOf(
                    "stock home", "stock launcher", "stock google tv launcher",
                    "stock android tv launcher", "home-screen claimants", "setup wizard",
                    "only after", "custom launcher",
                ).any { it in t } -> HOME
                listOf("firmware update", "ota", "software update", "updater").any { it in t } -> UPDATES
                listOf("telemetry", "analytics", "tracking", "metrics", "acr", "content recognition", "feedback")
                    .any { it in t } -> TRACKING
                // The spaced and comma forms plus the startsWith check catch "ads" at the start,
                // in the middle, or before a comma.
                listOf(
                    "advert", " ads", "ads,", "ads ", "sponsored", "promo",
                    "recommendation", "content rows", "patchwall", "auto-install", "fast channels",
                ).any { it in t } || t.startsWith("ads") -> ADS
                listOf("demo", "store mode", "retail", "hotel", "shop").any { it in t } -> DEMO
                listOf("streaming").any { it in t } -> STREAMING
                listOf("voice", "assistant", "alexa").any { it in t } -> VOICE
                listOf("cast", "mirroring", "miracast", "airplay").any { it in t } -> CASTING
                listOf("screensaver", "ambient").any { it in t } -> SCREENSAVER
                listOf("preload", "apps", "games").any { it in t } -> PRELOADS
                listOf("background", "services", "extras", "vendor", "nagware").any { it in t } -> BRAND
                else -> OTHER
            }
            return c to ask
        }

        /**
         * Updater heuristic: a package is an updater if any segment after the
         * first matches one of the known updater segment names (case-insensitive).
         */
        fun isUpdater(pkg: PackageName): Boolean =
            pkg.value.split('.').drop(1).any { UPDATER_SEGMENT.matches(it) }

        /**
         * Heuristic pattern OR membership in the updates group.
         */
        fun isUpdater(pkg: PackageName, groups: List<PackageGroup>): Boolean =
            isUpdater(pkg) || groups.any { it.id == UPDATES.id && it.packages.any { p -> p.name == pkg } }

        /**
         * Anchored, so a whole segment must match: "otahelper" does not count, but
         * "com.vendor.OTA" does because of IGNORE_CASE.
         */
        private val UPDATER_SEGMENT =
            Regex(
                "^(update|updates|updater|updateservice|upgrade|remoteupgrade|ota|fota|usbota|systemupdate|otaupdate)$",
                RegexOption.IGNORE_CASE,
            )
    }
}
