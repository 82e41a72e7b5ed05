/*
 * Orders recorded changes newest first and picks those a restore mode needs, throwing
 * IllegalStateException when mixing timed and untimed records leaves the order unknown.
 */
package tv.garverio.app

object RestoreTimeline {
    fun select(events: List<RestoreEvent>, mode: RestoreMode): List<RestoreEvent> {
        val legacy = events.filter { it.atMs == null }
        val timed = events.filter { it.atMs != null }
        // LAST fails only when timed and untimed events both exist, so one of each throws while
        // two untimed events pass.
        check(mode != RestoreMode.LAST || legacy.isEmpty() || timed.isEmpty()) {
            "Older library records have no timestamps. The last change across both histories cannot be identified. Choose restore recorded starting state instead."
        }
        // BASELINE fails when any untimed event shares a target with any timed event.
        check(mode != RestoreMode.BASELINE || legacy.none { older -> timed.any { older.targets.intersect(it.targets).isNotEmpty() } }) {
            "Older records overlap without a known order. The starting state cannot be safely reconstructed from this history."
        }
        // Timed events newest first, followed by untimed events by descending index.
        val chronological = timed.sortedWith(compareByDescending<RestoreEvent> { it.atMs }.thenByDescending { it.index }) +
            legacy.sortedByDescending { it.index }
        // LAST returns at most one event, and empty input gives an empty list in either mode.
        return if (mode == RestoreMode.LAST) chronological.take(1) else chronological
    }
}
