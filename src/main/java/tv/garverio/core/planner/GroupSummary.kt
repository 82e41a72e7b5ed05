/*
 * Holds one group's id, title, off and total counts, and rows.
 */
package tv.garverio.core.planner

data class GroupSummary(val id: String, val title: String, val off: Int, val total: Int, val rows: List<RowSummary>)
