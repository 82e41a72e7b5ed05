package tv.garverio.core.spec

/**
 * Fallback catalog data: brand aliases, component rules, optional and free
 * packages, and the packages that have been reviewed.
 */
public data class CatalogFallbackPolicy(
    public val brandAliases: Map<String, Set<String>>,
    public val components: Map<String, CatalogComponentRule>,
    public val optionalPackages: Map<String, String>,
    public val freePackages: Set<String>,
    /** Packages explicitly reviewed; empty unless given. */
    public val reviewedPackages: Set<String> = emptySet(),
)
