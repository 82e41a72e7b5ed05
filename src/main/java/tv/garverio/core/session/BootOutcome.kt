/*
 * Two-case result: either Back with a bootId string, or a data-free Timeout.
 */
package tv.garverio.core.session

sealed interface BootOutcome {
    data class Back(val bootId: String) : BootOutcome
    data object Timeout : BootOutcome
}
