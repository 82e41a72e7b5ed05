/*
 * Bundles a named from-to span with a run token, confirm window in milliseconds, expected home,
 * rollback ops and rollbackIfFocus packages.
 */
package tv.garverio.core.planner

import tv.garverio.core.model.Component
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.RunToken

data class GuardedSection(
    val name: String,
    val from: Int,
    val to: Int,
    val token: RunToken,
    val confirmWindowMs: Long,
    val expectedHome: Component,
    val rollbackIfFocus: Set<PackageName>,
    val rollback: List<Op>
)
