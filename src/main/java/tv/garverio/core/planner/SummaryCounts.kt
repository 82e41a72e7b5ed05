package tv.garverio.core.planner

import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName

/**
 * Derived counts and collections over a [PlanSummary] and a [Plan].
 */

/**
 * How many things are switched off, summed over the groups.
 */
val PlanSummary.switchOffCount: Int
    get() = groups.sumOf { it.off }

/**
 * The packages of the rows marked as switched off, in plan order.
 */
val PlanSummary.switchOffPackages: List<PackageName>
    get() = groups.flatMap { group ->
        group.rows.filter { it.off }.map { it.pkg }
    }

/**
 * Every package this plan disables, in plan order: the [Op.Disable] targets of its steps.
 */
val Plan.disabledPackages: List<PackageName>
    get() = steps.mapNotNull { (it.op as? Op.Disable)?.pkg }
