package tv.garverio.ui.design.component

/** One named group and its item count. */
data class SummaryGroup(val key: String, val name: String, val count: Int)
