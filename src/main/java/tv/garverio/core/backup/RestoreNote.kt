/*
 * Builds the plain-text restore summary from a TV, its changes, a facts table, the stock home name
 * and date text.
 */
package tv.garverio.core.backup

import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Tv
import tv.garverio.core.spec.FactsTable

/** The plain-text restore summary. */
interface RestoreNote {
    fun text(
        tv: Tv,
        changes: List<ChangeRecord>,
        facts: FactsTable,
        stockHomeName: String,
        dateText: String,
    ): String
}
