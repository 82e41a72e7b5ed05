/*
 * Three user actions: switch off, check again, or defer.
 */
package tv.garverio.core.flows

sealed interface LeftoversIntent {
    data object SwitchOff : LeftoversIntent

    data object CheckAgain : LeftoversIntent

    data object NotNow : LeftoversIntent
}
