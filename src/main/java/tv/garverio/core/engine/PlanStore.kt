/*
 * Suspending storage that saves plans and loads one by TV and plan id, or null.
 */
package tv.garverio.core.engine

import tv.garverio.core.model.PlanId
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.Plan

interface PlanStore {
    suspend fun save(plan: Plan)
    suspend fun load(tvId: TvId, planId: PlanId): Plan?
}
