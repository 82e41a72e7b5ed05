package tv.garverio.core.probe

import java.util.Locale

/** Saved Wi-Fi networks and the `cname` owners found for them. Verdicts:
 *   - an owner matching the wizard package (or containing "setupwraith") → WIZARD_OWNS;
 *   - the network list wasn't read → CANNOT_TELL;
 *   - no saved networks and no owners → NOTHING_SAVED;
 *   - networks but no owners → CANNOT_TELL;
 *   - only other owners → OTHERS_OWN. */
data class SavedWifi(val listed: Boolean, val networks: Int, val owners: Set<String>) {

    enum class Verdict { WIZARD_OWNS, OTHERS_OWN, NOTHING_SAVED, CANNOT_TELL }

    /**
     * Order matters. A wizard owner wins even when the listing was never closed.
     * `substringBefore(':')` drops a ":number" suffix before comparing.
     */
    fun verdict(wizard: String): Verdict = when {
        owners.any { it.substringBefore(':') == wizard || it.lowercase(Locale.ROOT).contains("setupwraith") } -> Verdict.WIZARD_OWNS
        !listed -> Verdict.CANNOT_TELL
        networks == 0 && owners.isEmpty() -> Verdict.NOTHING_SAVED
        // Networks counted but no owner lines parsed, so ownership is unknown.
        owners.isEmpty() -> Verdict.CANNOT_TELL
        else -> Verdict.OTHERS_OWN
    }
}
