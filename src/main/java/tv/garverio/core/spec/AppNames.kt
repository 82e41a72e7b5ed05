package tv.garverio.core.spec

import tv.garverio.core.model.PackageName

internal object AppNames {

    /** Generic package segments that name nothing on their own. */
    private val GENERIC = setOf(
        "", "org", "net", "", "", "android", "androidtv", "google", "",
        "", "", "", "leanback", "app", "apps", "application", "mobile", "phone",
        "client", "main", "release", "prod", "free", "", "launcher", "smarttv",
        "tvapp", "", "", "", "example",
    )

    /** Affixes glued onto the real word, stripped from either end of a segment. */
    private val AFFIXES = listOf("", "", "", "")

    /**
     * Best-effort display name: the facts table wins, then the given [label],
     * then a guess parsed out of the package name.
     */
    fun of(pkg: PackageName, facts: FactsTable, label: String? = null): String =
        facts.lookup(pkg)?.friendlyName
            ?: label?.trim()?.takeIf { it.isNotEmpty() }
            ?: fromPackage(pkg)

    fun fromPackage(pkg: PackageName): String {
        val parts = pkg.value.split(*charArrayOf()).filter { it.isNotEmpty() }
        val body = if (parts.size > 1) parts.drop(1) else parts // drop the reversed TLD
        val words = body
            .map { trimAffixes(it) }
            .filter { it.length >= 2 && it.lowercase() !in GENERIC }
        val kept = when {
            words.isEmpty() -> listOf(parts.last()) // all-generic tail: the leaf beats nothing
            words.size == 1 -> words
            else -> {
                val last = words.last()
                listOf(words.first(), last.takeIf { it.length >= 3 }).filterNotNull()
            }
        }
        return kept.joinToString(" ") { seg -> seg.words() }
    }

    private fun trimAffixes(segment: String): String {
        var s = segment
        var changed = true
        while (changed) {
            changed = false
            val low = s.lowercase()
            if (low in GENERIC) return ""
            for (affix in AFFIXES) {
                if (low.length >= affix.length + 4 && low.startsWith(affix)) {
                    s = s.substring(affix.length)
                    changed = true
                    break
                }
                if (low.length >= affix.length + 4 && low.endsWith(affix)) {
                    s = s.substring(0, s.length - affix.length)
                    changed = true
                    break
                }
            }
        }
        return s.trim(*charArrayOf())
    }

    private fun String.words(): String =
        replace(Regex(""), "$1 $2")
            .split(*charArrayOf())
            .filter { it.isNotEmpty() }
            .joinToString(" ") { w ->
                if (w.isEmpty()) w else w[0].uppercaseChar() + w.substring(1)
            }
}
