/*
 * Defines a closed set of record kinds for a plan run, each carrying the plan id it belongs to:
 * the run's start, each step's begin and its completion or failure, pauses, rollbacks, named
 * sections and the final status. Because the interface is sealed, a when over JournalRecord can
 * cover every kind without an else branch.
 */
package tv.garverio.core.engine

import tv.garverio.core.model.Op
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.Prior
import tv.garverio.core.model.RunToken
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.TvId

sealed interface JournalRecord {
    /**
     * Every variant overrides this, so records can be grouped by plan without matching on their
     * kind.
     */
    val planId: PlanId

    data class PlanStart(
        override val planId: PlanId,
        val tvId: TvId,
        val base: Sha256,
        val steps: Int,
        val hash: Sha256,
        val app: String,
        val atMs: Long,
    ) : JournalRecord

    data class Begin(
        override val planId: PlanId,
        val i: Int,
        val op: Op,
        val lines: List<String>,
        val prior: Prior?,
        val atMs: Long,
    ) : JournalRecord

    /**
     * resumed defaults to false, so callers that omit it record a completion that is not marked as
     * resumed.
     */
    data class Done(
        override val planId: PlanId,
        val i: Int,
        val exit: Int,
        val verified: Boolean,
        val ms: Long,
        val resumed: Boolean = false,
    ) : JournalRecord

    data class Paused(override val planId: PlanId, val at: Int, val reason: PauseReason) : JournalRecord

    data class Rollback(override val planId: PlanId, val from: Int) : JournalRecord

    data class End(override val planId: PlanId, val status: RunStatus) : JournalRecord

    /**
     * Unlike Done.exit, exit is nullable here, so a failure can be recorded without an exit code.
     */
    data class Failed(
        override val planId: PlanId,
        val i: Int,
        val exit: Int?,
        val error: String,
        val stderrHead: String,
    ) : JournalRecord

    data class Section(
        override val planId: PlanId,
        val name: String,
        val token: RunToken,
        val state: SectionState,
        val deadlineWallMs: Long,
    ) : JournalRecord
}
