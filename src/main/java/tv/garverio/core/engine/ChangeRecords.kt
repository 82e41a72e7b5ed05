package tv.garverio.core.engine

import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Op
import tv.garverio.core.ops.UndoOrder

/**
 * Ties the journal to undo/audit.
 *
 * A [ChangeRecord] is the journal entry for an operation that mutated device state.
 * It references the plan it came from, the manifest item, the structured prior state
 * needed to reverse it, and the apply timestamp used to order undo. This object derives
 * the change records from journal records and merges them across one or more plans.
 */
object ChangeRecords {

    /** True for ops that change device state. */
    fun isChange(op: Op): Boolean = when (op) {
        is Op.Disable, is Op.Enable, is Op.DefaultState, is Op.Install, is Op.InstallStream, is Op.Uninstall,
        is Op.SettingsPut, is Op.SetHome,
        is Op.PushAsset, is Op.RemoveFile -> true
        else -> false
    }

    /**
     * Derive the surviving state-mutating change records from one plan's journal.
     *
     * A `Begin` followed by a `Done` for the same item records a change if the op mutates state.
     * After a `Rollback` marker, each further completed item removes its matching change instead.
     * A `Failed` record drops the pending `Begin`; a `Begin` that never reached `Done` is ignored.
     */
    fun fromJournal(records: List<JournalRecord>): List<ChangeRecord> {
        // Surviving change records keyed by item index, in insertion order.
        val changes = LinkedHashMap<Int, ChangeRecord>()
        // A second Begin for the same index replaces the pending one.
        val begun = LinkedHashMap<Int, JournalRecord.Begin>()
        // Never reset within one journal, so every Done after the first Rollback counts as an
        // undo.
        var undoing = false

        records.forEach { record ->
            when (record) {
                is JournalRecord.Begin -> begun[record.i] = record
                is JournalRecord.Done -> {
                    // A Done with no pending Begin is skipped: a stray Done, a second Done for the
                    // same index, or one after Failed already cleared it.
                    val began = begun.remove(record.i) ?: return@forEach
                    // Once a rollback has started, a completed step undoes the matching change.
                    if (undoing) {
                        changes.remove(record.i)
                        return@forEach
                    }
                    if (isChange(began.op)) {
                        // A repeated index replaces the earlier record but keeps its original
                        // position in the map; the timestamp comes from Begin, not Done.
                        changes[record.i] = ChangeRecord(
                            planId = began.planId,
                            step = record.i,
                            op = began.op,
                            prior = began.prior,
                            atMs = began.atMs,
                        )
                    }
                }
                is JournalRecord.Failed -> begun.remove(record.i)
                is JournalRecord.Rollback -> undoing = true
                else -> Unit
            }
        }
        // An empty journal yields an empty list.
        return changes.values.toList()
    }

    /**
     * Merge change records across multiple plans into a single set, sorted via [UndoOrder.CHRONOLOGICAL].
     */
    fun fromJournals(journals: List<List<JournalRecord>>): List<ChangeRecord> =
        journals.flatMap { fromJournal(it) }.sortedWith(UndoOrder.CHRONOLOGICAL)
}
