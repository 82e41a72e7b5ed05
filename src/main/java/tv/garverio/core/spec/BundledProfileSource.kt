/*
 * Picks the profile that fits a device from a bundled set, falling back to a brand-wide sure set
 * and then to generic launchers. Each profile is scored against the device facts; the highest
 * score wins, ties going to the longer fingerprint prefix, then the smaller id. The default bundle
 * is decoded from JSON on first use.
 */
package tv.garverio.core.spec

import tv.garverio.core.model.DeviceFacts
import tv.garverio.core.model.Profile

class BundledProfileSource(
    private val bundle: ProfileBundle = Companion.bundled,
) : ProfileSource {

    override suspend fun all(): List<Profile> = bundle.profiles

    override suspend fun resolve(facts: DeviceFacts): ProfileResolution = resolveNow(facts)

    fun sureSets(): List<SureSet> = bundle.sureSets

    fun resolveNow(facts: DeviceFacts): ProfileResolution {
        val profiles = bundle.profiles
        // Profiles failing a filter score null and drop out; a model-only hit scores 2,
        // device-only 1, both 3.
        val ranked = profiles.mapNotNull { p -> score(p, facts)?.let { it to p } }
            .sortedWith(
                compareByDescending<Pair<Int, Profile>> { it.first }
                    .thenByDescending { specificity(it.second) }
                    .thenBy { it.second.id },
            )
        ranked.firstOrNull()?.let { return ProfileResolution.Exact(it.second) }
        // Reached only when no profile matched; the first sure set whose brand equals the device
        // brand or manufacturer, ignoring case, wins.
        bundle.sureSets
            .firstOrNull { it.brand.equals(facts.brand, true) || it.brand.equals(facts.manufacturer, true) }
            ?.let { return ProfileResolution.BrandSureSet(it.brand, it.groups, it.stockLaunchers) }
        return ProfileResolution.None(KnownLaunchers.generic)
    }

    companion object {
        /** null = no match; otherwise 2 x model-match + 1 x device-match after the filters pass. */
        fun score(p: Profile, f: DeviceFacts): Int? {
            val match = p.match
            val hitModel = match.models.any { it.equals(f.model, true) }
            val hitDevice = match.devices.any { it.equals(f.device, true) }
            // A profile must name the model or device; brand, SDK range and fingerprint prefix
            // then only filter.
            if (!hitModel && !hitDevice) return null
            match.brand?.let { brand ->
                if (!brand.equals(f.brand, true) && !brand.equals(f.manufacturer, true)) return null
            }
            match.sdkMin?.let { if (f.sdk < it) return null }
            match.sdkMax?.let { if (f.sdk > it) return null }
            match.fingerprintPrefix?.let { if (!f.fingerprint.startsWith(it)) return null }
            return (if (hitModel) 2 else 0) + (if (hitDevice) 1 else 0)
        }

        /** Tie-break: a fingerprint-gated profile is a more specific claim than a bare model. */
        fun specificity(p: Profile): Int = p.match.fingerprintPrefix?.length ?: 0

        val bundled: ProfileBundle by lazy {
            val bytes = resourceBytes("/tv/garverio/core/spec/profiles.json")
                ?: error("profiles.json missing from the :core:spec resources")
            ProfileBundleJson.decode(bytes.decodeToString())
        }
    }
}
