package tv.garverio.core.spec

/**
 * Maps one app component to the category and brands it represents, whether it
 * is eligible for the generic policy, and the source profiles it belongs to.
 */
public data class CatalogComponentRule(
    public val category: String,
    public val brands: Set<String>,
    public val genericEligible: Boolean,
    public val sourceProfiles: Set<String>,
)
