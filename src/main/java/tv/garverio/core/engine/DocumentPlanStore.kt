/*
 * Stores each plan as an encoded document under a per-TV path, so that a save and a later load
 * with the same ids reach one document.
 */
package tv.garverio.core.engine

import tv.garverio.core.model.PlanId
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.Plan
import tv.garverio.core.store.DocumentStore

/**
 * A [PlanStore] over a [DocumentStore]: plans are `PlanJson` documents at
 * `tvs/<tv id>/plans/<plan id>.json`.
 */
class DocumentPlanStore(private val documents: DocumentStore) : PlanStore {
    private fun path(tvId: TvId, planId: PlanId) = "tvs/${tvId.value}/plans/${planId.value}.json"

    /**
     * The path comes from the plan's own tvId and id, so load must be given those same two ids to
     * find it.
     */
    override suspend fun save(plan: Plan) =
        documents.write(path(plan.tvId, plan.id), PlanJson.encode(plan))

    override suspend fun load(tvId: TvId, planId: PlanId): Plan? =
        documents.read(path(tvId, planId)) { PlanJson.decode(it) }
}
