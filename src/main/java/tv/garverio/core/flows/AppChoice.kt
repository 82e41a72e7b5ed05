package tv.garverio.core.flows

import tv.garverio.core.model.PackageName

/** One app choice: its package and display name. */
data class AppChoice(val pkg: PackageName, val name: String)
