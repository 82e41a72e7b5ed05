package tv.garverio.core.planner

import tv.garverio.core.model.Component
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PackageState
import tv.garverio.core.model.Profile
import tv.garverio.core.model.Snapshot
import tv.garverio.core.ops.Denylist
import tv.garverio.core.spec.KnownLaunchers

/**
 * The rule that decides whether a package may be switched off.
 */
object SwitchOffRule {

    /** The reason given for a home screen app the person installed. */
    const val REASON_YOUR_LAUNCHER =
        "it is a home screen app you installed, and we never switch those off"

    /** This app's own launcher package, which is never treated as the person's launcher. */
    val OUR_LAUNCHER: PackageName = PackageName("com.gathin.tvhome")

    /**
     * Why this package must not be switched off, or `null` when it may be.
     */
    fun reason(
        pkg: PackageName,
        state: PackageState?,
        profile: Profile?,
        snapshot: Snapshot?,
        stockLaunchers: List<Component>,
        inHomeSwitch: Boolean = false,
        requestsTvInputHardware: Boolean = false,
    ): String? {
        // Denylist reasons win over every reason below.
        Denylist.reason(pkg, state, profile, snapshot)?.let { return it }
        if (requestsTvInputHardware) {
            return "it provides a TV input (HDMI, tuner or CEC)"
        }
        if (FireOs.isHome(pkg)) {
            return "it is Fire OS's own home screen, which Fire OS never lets anyone switch off"
        }
        val stock = stockLaunchers.any { it.pkg == pkg }
        // Checked before the inHomeSwitch return, so even the home screen switch never disables a
        // person's launcher.
        if (!stock && snapshot != null && isPersonsLauncher(pkg, snapshot, state)) {
            return REASON_YOUR_LAUNCHER
        }
        // Past here only stock home and setup wizard holds remain, which the home screen switch
        // may override.
        if (inHomeSwitch) return null
        // A null snapshot counts as no home screen, leaving only the setup wizard check.
        if (!stock && (snapshot == null || !isHomeScreen(pkg, snapshot))) {
            // Only setup wizards are held back here; everything else may be switched off.
            if (!Denylist.setupWizards.contains(pkg.value) && profile?.setupWraith != pkg) return null
            return "the first-run setup wizard is only switched off as part of the home screen switch"
        }
        return "it is the TV's own home screen; only the home screen switch changes it"
    }

    /**
     * Whether this package is the resolved home or one of the home claimants.
     */
    fun isHomeScreen(pkg: PackageName, snapshot: Snapshot): Boolean =
        snapshot.home.resolved?.pkg == pkg || snapshot.home.claimants.any { it.component.pkg == pkg }

    /**
     * Whether this is a launcher a person put on the box rather than one that came with it: a home
     * screen that is not a known launcher, not this app's own, not a system package and not
     * installed by this app.
     */
    fun isPersonsLauncher(
        pkg: PackageName,
        snapshot: Snapshot,
        state: PackageState? = snapshot.packages[pkg],
    ): Boolean {
        if (!isHomeScreen(pkg, snapshot)) return false
        if (pkg in KnownLaunchers.byPackage) return false
        if (pkg == OUR_LAUNCHER) return false
        // A null passed state falls back to the snapshot entry.
        val known = state ?: snapshot.packages[pkg]
        // A package with no known state counts as the person's.
        return known?.system != true && known?.installedByUs != true
    }
}
