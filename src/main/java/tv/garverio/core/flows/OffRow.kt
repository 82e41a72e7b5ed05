package tv.garverio.core.flows

import tv.garverio.core.model.PackageName

/** One row as shown to the user. */
data class OffRow(val pkg: PackageName, val name: String, val description: String?, val off: Boolean)
