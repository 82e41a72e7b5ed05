package tv.garverio.core.flows

import tv.garverio.core.model.PlanId

/** A stop card: its case plus the copy to show. */
data class StopCard(
    val case: StopCase,
    val title: String,
    val body: String,
    val primary: String,
    val secondary: String?,
    val planId: PlanId?,
    val tertiary: String? = null,
)
