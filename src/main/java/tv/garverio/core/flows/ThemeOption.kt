package tv.garverio.core.flows

/** A selectable theme, as plain data. */
data class ThemeOption(
    val id: String,
    val name: String,
    val description: String,
)
