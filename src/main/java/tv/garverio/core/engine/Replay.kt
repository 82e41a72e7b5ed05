package tv.garverio.core.engine

/** Fold journal records into resume state. After a rollback, Done records take steps back out of
 *  [done]; a section's terminal record moves it from [open] to [closed]. */
internal object Replay {
    fun apply(
        records: List<JournalRecord>,
        done: MutableSet<Int>,
        open: MutableSet<String>,
        closed: MutableSet<String>,
    ) {
        // Once a Rollback is seen, it holds for every later record.
        var undoing = false
        for (r in records) {
            when (r) {
                is JournalRecord.Rollback -> undoing = true
                is JournalRecord.Done -> {
                    // Negative indices are never added, but while undoing any index is removed.
                    if (undoing) done.remove(r.i) else if (r.i >= 0) done.add(r.i)
                }

                is JournalRecord.Section -> when (r.state) {
                    // A closed name that is armed again joins open but stays in closed.
                    SectionState.ARMED -> open.add(r.name)

                    SectionState.CONFIRMED,
                    SectionState.ROLLED_BACK,
                    -> {
                        open.remove(r.name)
                        closed.add(r.name)
                    }
                }

                else -> Unit
            }
        }
    }

    /** True when a rollback record appears while no section is open. */
    fun undoStarted(records: List<JournalRecord>): Boolean {
        // A Rollback inside an armed section does not count; any non-ARMED state closes the
        // section.
        val open = mutableSetOf<String>()
        for (r in records) {
            when (r) {
                is JournalRecord.Rollback -> if (open.isEmpty()) return true

                is JournalRecord.Section -> if (r.state == SectionState.ARMED) {
                    open.add(r.name)
                } else {
                    open.remove(r.name)
                }

                else -> Unit
            }
        }
        return false
    }

    /** The step whose Begin[i] has no Done/Failed after it (and not undoing). */
    fun inDoubt(records: List<JournalRecord>): Int? {
        // Only the last Begin counts; Begin 3, Done 3, Begin 4 gives 4. After a Rollback, nothing
        // is pending.
        var pending: Int? = null
        var undoing = false
        for (r in records) {
            when (r) {
                is JournalRecord.Begin -> pending = if (undoing) null else r.i
                is JournalRecord.Done -> pending = null
                is JournalRecord.Failed -> pending = null
                is JournalRecord.Rollback -> {
                    undoing = true
                    pending = null
                }

                else -> Unit
            }
        }
        return pending
    }
}
