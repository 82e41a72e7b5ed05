package tv.garverio.core.flows

import tv.garverio.core.model.EnabledState
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Profile
import tv.garverio.core.model.Snapshot
import tv.garverio.core.spec.FactsTable

/**
 * The dock's candidate pool: enabled, launchable packages that are neither a home (claimant,
 * resolved HOME, stock launcher, SetupWraith or our own launcher), nor categorized as launcher or
 * home, nor provider-named.
 *
 * When [of]'s `launchable` is null, non-system packages and system packages with the
 * "streaming" category count as launchable.
 */
object DockCandidates {
    fun of(
        snap: Snapshot,
        launchable: Set<PackageName>?,
        profile: Profile?,
        facts: FactsTable,
    ): Set<PackageName> {
        // Any package that could act as a home is excluded from the dock, including our own
        // Launcher.
        val homes = buildSet {
            snap.home.claimants.forEach { add(it.component.pkg) }
            snap.home.resolved?.let { add(it.pkg) }
            profile?.stockLaunchers?.forEach { add(it.pkg) }
            profile?.setupWraith?.let { add(it) }
            add(Launcher.pkg)
        }
        return snap.packages.filter { (pkg, packageState) ->
            val app = facts.lookup(pkg)
            // An unknown package has a null category, so it passes the launcher and home checks.
            val category = app?.category
            // Only the two disabled states exclude a package; every other state counts as enabled.
            val enabled = packageState.enabled != EnabledState.DISABLED &&
                packageState.enabled != EnabledState.DISABLED_USER
            val launchableIsh = if (launchable != null) {
                pkg in launchable
            } else {
                // Without a launchable set, system packages pass only when tagged "streaming".
                !packageState.system || category == "streaming"
            }
            enabled && launchableIsh &&
                pkg !in homes &&
                category != "launcher" &&
                category != "home" &&
                !isProvider(pkg)
        }.keys
    }

    /** True when any dotted segment of the package name starts or ends with "provider(s)". */
    fun isProvider(pkg: PackageName): Boolean = pkg.value.split('.').any {
        it.startsWith("provider") || it.endsWith("provider") || it.endsWith("providers")
    }
}
