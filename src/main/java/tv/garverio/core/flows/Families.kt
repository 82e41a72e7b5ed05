package tv.garverio.core.flows

import tv.garverio.core.discovery.FoundTv
import java.util.Locale

/** The coarse TV families, and which one a name points at. */
object Families {
    /** Android TV. */
    const val ATV = "atv"

    /** Google TV. */
    const val GTV = "gtv"

    /** Fire OS. */
    const val FIRE = "fire"

    /** TCL. */
    const val TCL = "tcl"

    /**
     * Also what of gives when neither name is known.
     */
    const val UNKNOWN = "unknown"

    val all: List<String> = listOf(ATV, GTV, FIRE, TCL, UNKNOWN)

    /** The family one living TV names to, judged from its model and friendly name. */
    fun of(tv: FoundTv): String {
        // Nulls are dropped and the rest is lowercased, so model "AFTMM" with name "Den" gives
        // "aftmm den". The model comes first, so only its start is tested for "aft".
        val text = listOfNotNull(tv.model, tv.friendlyName)
            .joinToString(" ").lowercase()
        // Branches are tried in order and the first match wins, so text holding both "fire tv" and
        // "sony" is FIRE.
        return when {
            text.isBlank() -> UNKNOWN
            // The Fires first: an `aft…` model name is a Fire device.
            text.startsWith("aft") || "fire tv" in text || "firetv" in text -> FIRE
            "chromecast" in text || "google tv" in text ||
                "philips" in text || "benq" in text -> GTV
            "mi tv" in text || "mitv" in text || "xiaomi" in text ||
                "mibox" in text || "mi box" in text ||
                "hisense" in text || "bravia" in text || "sony" in text ||
                "shield" in text -> ATV
            // A TCL name alone does not settle the family.
            "tcl" in text -> UNKNOWN
            else -> UNKNOWN
        }
    }

    /** The family a paired brand points at when no TV of it has been seen. */
    fun ofBrand(brand: String): String = when (brand.lowercase()) {
        "google" -> GTV
        "amazon" -> FIRE
        "xiaomi", "sony", "hisense" -> ATV
        "tcl" -> TCL
        "philips" -> GTV
        else -> UNKNOWN
    }
}
