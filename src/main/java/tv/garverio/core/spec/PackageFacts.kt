package tv.garverio.core.spec

/**
 * What we know about a single package: its friendly name, description and category.
 */
public data class PackageFacts(
    val friendlyName: String,
    val description: String,
    val category: String,
)
