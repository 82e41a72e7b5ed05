package tv.garverio.core.flows

/**
 * Copy keys for one stop screen: a title, a body and up to three actions.
 */
data class StopKeys(
    val title: CopyKey,
    val body: CopyKey,
    val primary: CopyKey,
    val secondary: CopyKey?,
    /** An optional third action. */
    val tertiary: CopyKey? = null,
)
