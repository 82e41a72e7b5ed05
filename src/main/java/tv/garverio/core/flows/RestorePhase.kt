/*
 * Closed set of six phases; because the interface is sealed, a when over RestorePhase must cover
 * every case or use else.
 */
package tv.garverio.core.flows

sealed interface RestorePhase {
    data object Idle : RestorePhase
    /**
     * Working carries a kind label, a percent and a list of text lines.
     */
    data class Working(val kind: String, val percent: Int, val lines: List<String>) : RestorePhase
    data object Previewing : RestorePhase
    data class Preview(val preview: UndoPreview, val confirming: Boolean) : RestorePhase
    data class Finished(val kind: String, val atMs: Long) : RestorePhase
    data object Failed : RestorePhase
}
