/*
 * One entry of a DiffGroup; its off flag feeds the group's offCount.
 */
package tv.garverio.ui.design.component

data class DiffItem(
    val key: String, val name: String, val description: String,
    val packageName: String?, val off: Boolean, val fixed: Boolean = false,
)
