package tv.garverio.core.engine

import tv.garverio.core.model.PlanId
import tv.garverio.core.model.TvId

// Persistent record of what happened, per run.
interface Journal {
    suspend fun append(record: JournalRecord)
    suspend fun read(planId: PlanId): List<JournalRecord>
    suspend fun openRuns(tvId: TvId): List<PlanId>
}
