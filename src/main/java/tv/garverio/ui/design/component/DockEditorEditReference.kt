package tv.garverio.ui.design.component

/** Reference to the dock editor's edit helper, bound to its motion and state. */
internal class DockEditorEditReference(
    private val motion: DockMotion,
    private val state: DockEditorState,
) : (() -> Unit) -> Unit {
    /**
     * Runs the block through dockEdit with the bound motion and state.
     */
    override fun invoke(p0: () -> Unit) = dockEdit(motion, state, p0)
}
