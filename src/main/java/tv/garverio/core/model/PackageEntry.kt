package tv.garverio.core.model

/** One package of a [PackageGroup], with an optional note shown beside it. */
data class PackageEntry(val name: PackageName, val note: String?)
