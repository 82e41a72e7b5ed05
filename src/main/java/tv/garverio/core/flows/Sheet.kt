package tv.garverio.core.flows

/** Which sheet is open. */
enum class Sheet { LIST, CUSTOMISE, DOCK, THEME, ADDRESS }
