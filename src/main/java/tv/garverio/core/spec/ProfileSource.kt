package tv.garverio.core.spec

import tv.garverio.core.model.DeviceFacts
import tv.garverio.core.model.Profile

/** Supplies profiles and resolves device facts against them. */
interface ProfileSource {
    suspend fun all(): List<Profile>
    /**
     * Yields Exact, BrandSureSet or None; callers should handle all three.
     */
    suspend fun resolve(facts: DeviceFacts): ProfileResolution
}
