package tv.garverio.ui.design.component

/**
 * A titled group of changed items in the change review.
 */
data class DiffGroup(val key: String, val title: String, val items: List<DiffItem>) {
    /**
     * Recounted on every read, never cached; an empty group gives 0.
     */
    val offCount: Int get() = items.count { it.off }
}
