package tv.garverio.core.flows

/**
 * The report page the person asked for, identified by its [key].
 */
enum class ReportKind(val key: String) {
    TV("tv"),
    PROBLEM("problem"),
    ;

    companion object {
        /**
         * Returns null for an unknown key; the match is exact and case-sensitive.
         */
        fun of(key: String): ReportKind? = entries.firstOrNull { it.key == key }
    }
}
