package tv.garverio.core.flows

import tv.garverio.core.engine.Journal
import tv.garverio.core.engine.JournalRecord
import tv.garverio.core.engine.SectionState
import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.PlanKind
import tv.garverio.core.store.DocumentStore

class RunLedger(private val store: DocumentStore, private val journal: Journal) {

    private fun path(tvId: TvId) = "tvs/${tvId.value}/runs.txt"

    suspend fun record(plan: Plan) {
        val existing = runs(plan.tvId)
        // Recording the same plan twice leaves the ledger unchanged.
        if (existing.any { it.planId == plan.id }) return  // re-entry never double-counts
        val entry = RunEntry(
            planId = plan.id, kind = plan.kind, createdAtMs = plan.createdAtMs,
            disables = plan.steps.count { it.op is Op.Disable },
            takeover = plan.sections.isNotEmpty(),
        )
        // The whole list is rewritten, so an entry is stored only if the read before it succeeded.
        store.write(path(plan.tvId), encode(existing + entry))
    }

    suspend fun runs(tvId: TvId): List<RunEntry> = store.read(path(tvId)) { decode(it) } ?: emptyList()

    /** One past run by plan id. */
    suspend fun entry(tvId: TvId, planId: PlanId): RunEntry? =
        runs(tvId).firstOrNull { it.planId == planId }

    /**
     * Deletes only the run list; the journals themselves stay.
     */
    suspend fun forget(tvId: TvId) { store.delete(path(tvId)) }

    /** Every change recorded in each run's journal, with the engine's recorded prior state.
     *  A Done is paired with the Begin of the same step index; a Done without one is skipped. */
    suspend fun changes(tvId: TvId): List<ChangeRecord> = runs(tvId).flatMap { run ->
        val records = journal.read(run.planId)
        // Rebuilt for each run, so a Begin never pairs with a Done from another plan's journal.
        val begins = HashMap<Int, JournalRecord.Begin>()
        val out = ArrayList<ChangeRecord>()
        for (r in records) when (r) {
            is JournalRecord.Begin -> begins[r.i] = r
            is JournalRecord.Done  -> {
                // Removed so a repeated Done for the same index is not paired with that Begin
                // twice.
                val b = begins.remove(r.i)
                if (b != null && isChange(b.op)) out += ChangeRecord(run.planId, r.i, b.op, b.prior, b.atMs)
            }
            else -> Unit
        }
        out
    }

    /** Verified cleanup outcomes for one plan. */
    suspend fun cleanupReceipt(planId: PlanId, requested: List<PackageName>): CleanupReceipt =
        CleanupReceipt.fromJournal(planId, requested, journal.read(planId))

    /** The journaled run's progress: completed steps, completed disables, whether the last
     *  section record armed a section, and whether the run has ended. */
    suspend fun progress(planId: PlanId): RunProgress {
        val records = journal.read(planId)
        val ops = HashMap<Int, Op>()
        var done = 0; var disables = 0; var section = false; var paused = false
        for (r in records) when (r) {
            is JournalRecord.Begin -> ops[r.i] = r.op
            is JournalRecord.Done -> { done++; if (ops[r.i] is Op.Disable) disables++ }
            is JournalRecord.Section -> section = r.state == SectionState.ARMED
            is JournalRecord.End -> paused = true
            else -> Unit
        }
        return RunProgress(done, disables, section, paused)
    }

    /** Step indices the engine refused because the package provides a TV input. */
    suspend fun keptTvInputs(planId: PlanId): Set<Int> = journal.read(planId)
        .filterIsInstance<JournalRecord.Failed>()
        .filter { it.error == "protected: it provides a TV input (HDMI, tuner or CEC)" }
        .map { it.i }
        .toSet()

    /** The last failure from the plan's journal that still matters at position [at]: inside an
     *  armed section the first failure of a step that must succeed, otherwise the failure of the
     *  step at [at]. A trailing pause fixes the answer as it stood when the run paused. */
    suspend fun lastFailure(planId: PlanId, at: Int): LastFailure? {
        val open = HashSet<String>(); var begun: JournalRecord.Begin? = null; var inSection = false
        var undoing = false; var sectionFailure: LastFailure? = null; var positionFailure: LastFailure? = null
        var pausedFailure: LastFailure? = null; var endsWithPause = false
        for (r in journal.read(planId)) {
            // Reset on every record, so only a Paused that is the very last journal record fixes
            // the answer.
            endsWithPause = false
            when (r) {
                is JournalRecord.Begin -> begun = r
                is JournalRecord.Rollback -> {
                    // A rollback while any section is still armed is treated as in-section.
                    // Otherwise it is an undo, and failures during the undo never become the
                    // position failure.
                    inSection = open.isNotEmpty(); undoing = !inSection
                    sectionFailure = null
                }
                is JournalRecord.Section -> {
                    if (r.state == SectionState.ARMED) open.add(r.name) else open.remove(r.name)
                    inSection = false; sectionFailure = null
                }
                // A verified home step inside the section clears the failure captured so far.
                is JournalRecord.Done -> if (inSection && begun?.i == r.i && begun?.op is Op.VerifyHome)
                    sectionFailure = null
                is JournalRecord.Failed -> if (r.error != "protected: it provides a TV input (HDMI, tuner or CEC)") {
                    val b = begun
                    // A failure counts only when it follows the most recent Begin of the same step
                    // index, so a stray Failed carries no op.
                    val carried = if (b != null && b.i == r.i) LastFailure(b.op, r.exit, r.stderrHead, inSection) else null
                    if (carried != null) {
                        if (inSection) {
                            // Keeps the first must-succeed failure in the section; later ones
                            // never replace it.
                            if (sectionFailure == null && mustSucceed(carried.op)) sectionFailure = carried
                        } else if (!undoing && r.i == at) {
                            positionFailure = carried
                        }
                    }
                }
                is JournalRecord.Paused -> {
                    // Snapshot taken at the pause: the section failure if inside a section, else
                    // the position failure only if the run paused at [at].
                    pausedFailure = if (inSection) sectionFailure else if (r.at == at) positionFailure else null
                    inSection = false; sectionFailure = null; positionFailure = null
                    endsWithPause = true; undoing = false
                }
                else -> Unit
            }
        }
        // With no trailing pause, the live section failure wins over the position failure.
        return if (endsWithPause) pausedFailure else if (inSection) sectionFailure else positionFailure
    }

    /** Packages this app disabled that no later enable, default-state or uninstall change has put back. */
    suspend fun switchedOffByUs(tvId: TvId): List<PackageName> {
        // Insertion-ordered. A package disabled again after being put back reappears at the end.
        val off = linkedSetOf<PackageName>()
        for (c in changes(tvId)) when (val op = c.op) {
            is Op.Disable -> off += op.pkg
            is Op.Enable -> off -= op.pkg
            is Op.DefaultState -> off -= op.pkg
            is Op.Uninstall -> off -= op.pkg
            else -> Unit
        }
        return off.toList()
    }

    companion object {
        /** Steps whose failure inside an armed section is reported. */
        private fun mustSucceed(op: Op): Boolean =
            op is Op.Enable || op is Op.SetHome || op is Op.VerifyHome

        /** Only the operations the engine did actually do to a package. Reads, verifies, presses, waits
         *  and curtain cues left nothing to put back, so they are not undoable. */
        fun isChange(op: Op): Boolean = when (op) {
            is Op.Read, is Op.VerifyHome, is Op.Settle, Op.PressHome, is Op.CurtainCue -> false
            else -> true
        }

        /**
         * One line per run with five '|'-separated fields: plan id, kind name, created time,
         * disable count, takeover flag.
         */
        internal fun encode(entries: List<RunEntry>): ByteArray = entries.joinToString("") {
            "${it.planId.value}|${it.kind.name}|${it.createdAtMs}|${it.disables}|${it.takeover}\n"
        }.encodeToByteArray()

        /**
         * The trailing newline leaves an empty last line, which the size check drops. Unknown
         * kinds drop the line, and unreadable numbers fall back to 0.
         */
        internal fun decode(bytes: ByteArray): List<RunEntry> = bytes.decodeToString().lines().mapNotNull { line ->
            val p = line.split('|')
            if (p.size != 5) return@mapNotNull null
            val kind = PlanKind.entries.find { it.name == p[1] } ?: return@mapNotNull null
            RunEntry(
                planId = PlanId(p[0]), kind = kind,
                createdAtMs = p[2].toLongOrNull() ?: 0L,
                disables = p[3].toIntOrNull() ?: 0,
                takeover = p[4] == "true",
            )
        }
    }
}
