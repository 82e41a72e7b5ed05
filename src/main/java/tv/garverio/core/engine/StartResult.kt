package tv.garverio.core.engine

/** Outcome of trying to start a run. */
sealed interface StartResult { data object Started : StartResult; data class Refused(val reason: StartRefusal) : StartResult }
