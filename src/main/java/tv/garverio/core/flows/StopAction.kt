package tv.garverio.core.flows

/** Which action of a stop card was chosen. */
enum class StopAction { PRIMARY, SECONDARY, TERTIARY }
