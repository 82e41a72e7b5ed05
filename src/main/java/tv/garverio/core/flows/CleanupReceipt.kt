package tv.garverio.core.flows

import tv.garverio.core.engine.JournalRecord
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PlanId

/**
 * What a plan's journal confirms about the requested packages, derived from the
 * journal entries themselves: a package counts as confirmed only when a disable of
 * it finished with exit 0 and was verified, and no later step on it began.
 */
data class CleanupReceipt(
    /** Requested packages whose disable is verified in the journal. */
    val confirmed: List<PackageName>,
    /** Requested packages without a verified disable. */
    val notConfirmed: List<PackageName>,
) {
    companion object {
        fun fromJournal(
            planId: PlanId,
            requested: List<PackageName>,
            records: List<JournalRecord>,
        ): CleanupReceipt {
            // Duplicate requests are reported once, in first-seen order.
            val targets = requested.distinct()
            val pending = mutableMapOf<Int, JournalRecord.Begin>()
            val confirmed = mutableSetOf<PackageName>()
            for (rec in records) {
                // Records from other plans never affect this receipt.
                if (rec.planId != planId) continue
                when (rec) {
                    is JournalRecord.Begin -> {
                        // Steps are matched by index, so a repeated Begin replaces the earlier
                        // one.
                        pending[rec.i] = rec
                        // Any later step on a package revokes its confirmation, even if that step
                        // fails.
                        packageOf(rec.op)?.let { confirmed -= it }
                    }
                    is JournalRecord.Failed -> pending.remove(rec.i)
                    is JournalRecord.Done -> {
                        // A Done with no open Begin is ignored.
                        val begin = pending.remove(rec.i) ?: continue
                        val pkg = packageOf(begin.op) ?: continue
                        val clean = rec.exit == 0 && rec.verified
                        // Only a disable of a requested package, with exit 0 and verified,
                        // confirms it.
                        if (clean && begin.op is Op.Disable && pkg in targets) {
                            confirmed += pkg
                        }
                    }
                    else -> {}
                }
            }
            // Both lists keep the requested order.
            return CleanupReceipt(
                confirmed = targets.filter { it in confirmed },
                notConfirmed = targets.filterNot { it in confirmed },
            )
        }

        private fun packageOf(op: Op): PackageName? = when (op) {
            is Op.Disable -> op.pkg
            is Op.Enable -> op.pkg
            is Op.DefaultState -> op.pkg
            is Op.Uninstall -> op.pkg
            else -> null
        }
    }
}
