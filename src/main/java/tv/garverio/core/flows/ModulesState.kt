package tv.garverio.core.flows

/** Everything the Modules screen draws. */
data class ModulesState(
    val tvName: String = "",
    val index: IndexView = IndexView.Loading,
    val installed: List<ModuleRow> = emptyList(),
    val available: List<ModuleRow> = emptyList(),
    val query: String = "",
    val detail: ModuleDetail? = null,
    val install: InstallStep? = null,
    val consent: UpdateConsent? = null,
    val removing: String? = null,
    val cardsOff: Boolean = false,
    val showing: String? = null,
) {
    /** Available rows whose name or one-line matches the query, ignoring case; all of them when the query is blank. */
    val filtered: List<ModuleRow>
        get() = if (query.isBlank()) available else available.filter {
            // Substring match on either field. A non-blank query is not trimmed, so any
            // surrounding spaces must match too.
            it.name.contains(query, ignoreCase = true) || it.oneLine.contains(query, ignoreCase = true)
        }
}
