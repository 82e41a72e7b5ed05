/*
 * Bundles a Plan with a count, an optional stock name and two flags.
 */
package tv.garverio.core.flows

import tv.garverio.core.planner.Plan

data class UndoPreview(
    val plan: Plan,
    val thingsBack: Int,
    val stockName: String?,
    val wizardBack: Boolean,
    val removeLauncher: Boolean,
)
