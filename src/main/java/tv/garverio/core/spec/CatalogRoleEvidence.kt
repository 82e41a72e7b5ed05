package tv.garverio.core.spec

/**
 * One immutable read of the evidence a role-owner catalog needs: whether the
 * read is complete, the installed packages, and the protected packages.
 */
public data class CatalogRoleEvidence(
    public val complete: Boolean = false,
    public val installedPackages: Set<String> = emptySet(),
    public val protectedPackages: Set<String> = emptySet(),
)
