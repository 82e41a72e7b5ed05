package tv.garverio.ui.design.component

/**
 * The dock's apps and extra row, kept so a row removal can be undone.
 */
class DockSnapshot(internal val apps: List<DockApp>, internal val extraRow: Boolean)
