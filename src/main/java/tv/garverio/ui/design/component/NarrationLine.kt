package tv.garverio.ui.design.component

/** One narration line and its [NarrationState]. */
data class NarrationLine(val key: String, val text: String, val state: NarrationState)
