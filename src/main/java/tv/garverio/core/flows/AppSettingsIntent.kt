/*
 * Defines the closed set of actions the settings screen can send; because the interface is sealed,
 * a `when` over it can cover every case without an else branch.
 */
package tv.garverio.core.flows

sealed interface AppSettingsIntent {
    data class SetHaptics(val on: Boolean) : AppSettingsIntent
    data class SetLargeText(val on: Boolean) : AppSettingsIntent
    data object CheckUpdates : AppSettingsIntent
    /**
     * Carries the AppConfirm value that the confirmation will show.
     */
    data class Ask(val what: AppConfirm) : AppSettingsIntent

    data object DeleteEverything : AppSettingsIntent
    data object ResetKey : AppSettingsIntent

    data object ReportProblem : AppSettingsIntent

    /** Dismiss the armed confirmation. */
    data object CancelConfirm : AppSettingsIntent
}
