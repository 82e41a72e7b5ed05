package tv.garverio.ui.design.component

/** Surface tone of a group. */
enum class GroupTone { LOW, RAISED }
