/*
 * Models the stages an install reports, from checking and asking through downloading and
 * installing, ending as shown, hidden or failed, with a possibly absent fetch cause.
 */
package tv.garverio.core.flows

import tv.garverio.core.registry.FetchFailure

sealed interface InstallStep {
    data object Checking : InstallStep

    data class Asking(val name: String, val pkg: String, val key12: String) : InstallStep

    /** Download progress in bytes. */
    data class Downloading(val done: Long, val total: Long) : InstallStep

    data class Installing(val percent: Int) : InstallStep

    data class Shown(val name: String) : InstallStep
    data class Hidden(val name: String) : InstallStep

    data class Failed(val name: String, val fetch: FetchFailure?) : InstallStep
}
