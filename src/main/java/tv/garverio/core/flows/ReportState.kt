package tv.garverio.core.flows

/**
 * The defaults describe a fresh page: loading, with empty text and url, and available.
 */
data class ReportState(
    val kind: ReportKind,
    val loading: Boolean = true,
    val text: String = "",
    val url: String = "",
    val available: Boolean = true,
    val inLink: Boolean = false,
    /** What goes to the system share sheet. */
    val shareText: String = "",
)
