package tv.garverio.core.flows

import tv.garverio.core.model.Level

/** Per-TV settings actions. */
sealed interface TvSettingsIntent {
    /**
     * Carries name and room together, so one action replaces both.
     */
    data class Rename(val name: String, val room: String?) : TvSettingsIntent
    data class SetLevel(val level: Level) : TvSettingsIntent
    data object AskForget : TvSettingsIntent    // ask for confirmation...
    data object CancelForget : TvSettingsIntent // ...dismiss it
    data object Forget : TvSettingsIntent       // confirmed
}
