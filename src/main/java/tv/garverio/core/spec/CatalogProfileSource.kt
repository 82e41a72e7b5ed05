/*
 * Resolves a device profile through a delegate source and then adjusts it using a reviewed package
 * catalogue. Exact profiles keep all their groups, but any unreviewed package names are added to
 * neverDisable. Brand results are cut down to reviewed packages and set to ask. Role evidence read
 * for the device then decides whether catalogue groups for privacy, ads and optional categories
 * are appended. When that evidence is incomplete or unreadable, the filtered baseline is returned
 * without additions.
 */
package tv.garverio.core.spec

import java.util.concurrent.CancellationException

import tv.garverio.core.model.DeviceFacts
import tv.garverio.core.model.GroupDefault
import tv.garverio.core.model.PACKAGE_RE
import tv.garverio.core.model.PackageEntry
import tv.garverio.core.model.PackageGroup
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Profile
import tv.garverio.core.spec.ProfileResolution.BrandSureSet
import tv.garverio.core.spec.ProfileResolution.Exact
import tv.garverio.core.spec.ProfileResolution.None

/**
 * Resolves profiles through the delegate and overlays the reviewed
 * free/optional catalogue. Exact profiles are never widened; their unreviewed
 * packages are added to neverDisable instead. Other results keep only reviewed
 * packages and gain catalogue groups only when the role evidence is complete;
 * incomplete evidence leaves them unchanged.
 */
class CatalogProfileSource(
    private val delegate: ProfileSource,
    private val policy: CatalogFallbackPolicy,
    private val readRoles: suspend (DeviceFacts) -> CatalogRoleEvidence = { CatalogRoleEvidence() },
) : ProfileSource {
    // Profile listing is passed straight to the delegate; the catalogue only affects resolve.
    override suspend fun all(): List<Profile> = delegate.all()

    override suspend fun resolve(facts: DeviceFacts): ProfileResolution {
        val resolved = delegate.resolve(facts)
        if (resolved is Exact) {
            // For example, an Exact profile listing packages a and b where only a is reviewed
            // yields requiresPin = {b}, which is appended to neverDisable.
            val requiresPin = resolved.profile.groups
                .flatMap { group -> group.packages }
                .map { entry -> entry.name }
                .filterTo(mutableSetOf()) { it.value !in policy.reviewedPackages }
            // Returning the delegate's own result when nothing needs pinning avoids building a
            // copy.
            if (requiresPin.isEmpty()) return resolved
            return resolved.copy(
                profile = resolved.profile.copy(
                    neverDisable = resolved.profile.neverDisable + requiresPin,
                ),
            )
        }

        // A brand baseline keeps only reviewed components, and every kept
        // group asks before acting.
        val baseline = (resolved as? BrandSureSet)?.let { exact ->
            exact.copy(
                sureSet = exact.sureSet
                    .map { group ->
                        group.copy(
                            default = GroupDefault.ASK,
                            packages = group.packages
                                .filter { it.name.value in policy.reviewedPackages },
                        )
                    }
                    .filter { it.packages.isNotEmpty() },
            )
        } ?: resolved

        // Cancellation is rethrown so coroutine cancellation still propagates. Any other failure
        // becomes default evidence, which then takes the incomplete branch below.
        val roles = try {
            readRoles(facts)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CatalogRoleEvidence()
        }
        if (!roles.complete) return baseline

        // Exact was returned earlier, so only BrandSureSet and None can reach this point.
        val stockLaunchers = when (baseline) {
            is BrandSureSet -> baseline.stockLaunchers
            is None -> baseline.stockLaunchers
            is Exact -> error("handled above")
        }
        val baselineGroups = (baseline as? BrandSureSet)?.sureSet.orEmpty()

        val baselinePackages = baselineGroups
            .flatMap { group -> group.packages }
            .map { entry -> entry.name.value }
            .toSet()
        // Stock launchers are protected alongside role-protected packages, so canApply never
        // suggests disabling them.
        val protectedPackages = roles.protectedPackages + stockLaunchers
            .map { component -> component.pkg.value }
        // Blank or unaliased brand and manufacturer values drop out, so an empty set stops every
        // ads suggestion.
        val rootBrands = setOf(facts.brand, facts.manufacturer)
            .mapNotNull(::canonicalBrand)
            .toSet()

        // Insertion order fixes the group order: privacy, then ads, then optional categories in
        // the order the policy lists them.
        val suggested = linkedMapOf<String, MutableSet<String>>()
        // A name must be well formed, at most 255 characters, installed, unprotected and not
        // already in a baseline group.
        fun canApply(packageName: String): Boolean {
            return PACKAGE_RE.matches(packageName) &&
                packageName.length <= 255 &&
                packageName in roles.installedPackages &&
                packageName !in protectedPackages &&
                packageName !in baselinePackages
        }

        // Because the later loops skip free packages, and optional skips ads-category rules, each
        // package lands in at most one catalogue group.
        policy.freePackages.filter(::canApply).forEach { packageName ->
            suggested.getOrPut("privacy") { sortedSetOf() }.add(packageName)
        }

        // Generic ad components are suggested only when the policy marks them
        // eligible, they come from a source profile, their rule is not a
        // wildcard and one of their brands matches the device.
        policy.components.forEach { (packageName, rule) ->
            if (
                canApply(packageName) &&
                packageName !in policy.freePackages &&
                rule.category == "ads" &&
                rule.genericEligible &&
                rule.sourceProfiles.isNotEmpty() &&
                "*" !in rule.brands &&
                rule.brands.any { it in rootBrands }
            ) {
                suggested.getOrPut("ads") { sortedSetOf() }.add(packageName)
            }
        }

        // A package with no component rule gives a null category, which is not in the excluded
        // set, so it can still qualify.
        policy.optionalPackages.forEach { (packageName, category) ->
            val rule = policy.components[packageName]
            if (
                canApply(packageName) &&
                category in OPTIONAL_CATEGORIES &&
                packageName !in policy.freePackages &&
                // Packages whose component rule is ads or screensaver are
                // never proposed as optional.
                rule?.category !in setOf("ads", "screensaver")
            ) {
                suggested.getOrPut(category) { sortedSetOf() }.add(packageName)
            }
        }

        // Every category key here is in CATALOG_TITLES, so getValue finds a title; an "ads" key
        // becomes group id "catalog-ads".
        val additions = suggested
            .filterValues { it.isNotEmpty() }
            .map { (category, packages) ->
                PackageGroup(
                    id = "catalog-$category",
                    title = CATALOG_TITLES.getValue(category),
                    default = GroupDefault.ASK,
                    packages = packages
                        .sorted()
                        .map { packageName -> PackageEntry(PackageName(packageName), null) },
                )
            }

        if (additions.isEmpty()) return baseline
        // With no baseline brand, a blank brand and a manufacturer of "Acme" gives "Acme"; if both
        // are blank, the name is "Android TV".
        val brand = (baseline as? BrandSureSet)?.brand
            ?: facts.brand.ifBlank { facts.manufacturer.ifBlank { "Android TV" } }
        // A None result is promoted to a BrandSureSet here, with any baseline groups listed ahead
        // of the catalogue additions.
        return BrandSureSet(
            brand = brand,
            sureSet = baselineGroups + additions,
            stockLaunchers = stockLaunchers,
        )
    }

    // Matching ignores case and surrounding spaces, and the first matching alias entry wins. For
    // example, " SONY " matches the key "Sony" and returns that key unchanged.
    private fun canonicalBrand(value: String): String? {
        val candidate = value.trim().lowercase()
        if (candidate.isEmpty()) return null
        return policy.brandAliases.entries.firstOrNull { (brand, aliases) ->
            candidate == brand.lowercase() || aliases.any { candidate == it.trim().lowercase() }
        }?.key
    }

    companion object {
        /**
         * Only these optional categories can produce groups; other policy categories are ignored.
         */
        private val OPTIONAL_CATEGORIES = setOf("preloads", "demo", "streaming")
        private val CATALOG_TITLES = mapOf(
            "privacy" to "Privacy protection",
            "ads" to "Promotional content",
            "preloads" to "Preinstalled apps",
            "demo" to "Demo apps",
            "streaming" to "Streaming apps",
        )
    }
}
