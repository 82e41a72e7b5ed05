/*
 * Groups display rows under one identified, titled heading.
 */
package tv.garverio.core.flows

data class OffGroup(val id: String, val title: String, val rows: List<OffRow>)
