package tv.garverio.core.model

/** A titled group of packages that the plan switches off, asks about or keeps, per [default]. */
data class PackageGroup(
    val id: String,
    val title: String,
    val default: GroupDefault,
    val packages: List<PackageEntry>,
)
