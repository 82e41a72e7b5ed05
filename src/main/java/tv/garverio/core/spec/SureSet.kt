package tv.garverio.core.spec

import tv.garverio.core.model.Component
import tv.garverio.core.model.PackageGroup

/** Sure-set for a brand: its package groups, related profile ids and stock launchers. */
data class SureSet(
    val brand: String,
    val profileIds: List<String>,
    val groups: List<PackageGroup>,
    val stockLaunchers: List<Component>,
)
