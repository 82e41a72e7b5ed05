package tv.garverio.core.engine

import tv.garverio.core.planner.Plan
import tv.garverio.core.store.DocumentStore

/**
 * A [PlanStore] over a [DocumentStore]: plans are `PlanJson` documents at
 * `tvs/<tv id>/plans/<plan id>.json`.
 */
class DocumentPlanStore(private val documents: DocumentStore) : PlanStore {
    /**
     * Plans are grouped per TV, so load needs the TV id as well as the plan id.
     */
    private fun path(tvId: String, planId: String) = "tvs/$tvId/plans/$planId.json"

    override suspend fun save(plan: Plan) =
        documents.write(path(plan.tvId, plan.id), PlanJson.encode(plan))

    override suspend fun load(tvId: String, planId: String): Plan =
        documents.read(path(tvId, planId)) { PlanJson.decode(it) }
}
