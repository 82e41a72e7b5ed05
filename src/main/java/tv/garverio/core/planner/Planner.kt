package tv.garverio.core.planner

import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Snapshot
import tv.garverio.core.spec.FactsTable

/**
 * Turns a request, a snapshot, the facts table and the change records into a plan.
 */
public interface Planner {
    /**
     * Every outcome is a PlanResult, with Ok carrying the plan and Refused the reasons.
     */
    public fun plan(
        request: PlanRequest,
        snapshot: Snapshot,
        facts: FactsTable,
        journals: List<ChangeRecord>,
    ): PlanResult
}
