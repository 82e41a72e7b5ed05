package tv.garverio.core.spec

import tv.garverio.core.model.Component
import tv.garverio.core.model.PackageGroup
import tv.garverio.core.model.Profile

/** Result of resolving a device against profile data. */
sealed interface ProfileResolution {
    /** A profile matched the device exactly. */
    data class Exact(val profile: Profile) : ProfileResolution

    /** No profile matched; only the stock launchers are known. */
    data class None(val stockLaunchers: List<Component>) : ProfileResolution

    /** Brand known, but no exact profile; carries the brand's sure-set. */
    data class BrandSureSet(
        val brand: String,
        val sureSet: List<PackageGroup>,
        val stockLaunchers: List<Component>,
    ) : ProfileResolution
}
