package tv.garverio.core.planner

import tv.garverio.core.model.PackageName

/**
 * One row of the review screen.
 */
data class RowSummary(
    val pkg: PackageName,
    /** e.g. "the thing that plays your movies". */
    val friendlyName: String,
    /** e.g. "leaves it installed, so you can still play movies". */
    val description: String,
    val off: Boolean,
    val `protected`: Boolean,
    val whyProtected: String?,
)
