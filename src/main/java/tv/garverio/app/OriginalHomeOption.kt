package tv.garverio.app

/** A home screen the TV shipped with: its shown [label] and its `pkg/cls` [component]. */
data class OriginalHomeOption(val label: String, val component: String)
