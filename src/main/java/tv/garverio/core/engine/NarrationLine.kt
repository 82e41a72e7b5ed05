package tv.garverio.core.engine

/** One line of narration and its state. */
data class NarrationLine(val text: String, val state: NarrationState)
