/*
 * Holds fixed stock TV launcher components, each a package plus a relative activity name, and
 * indexes them two ways: byPackage finds any of the four by package, while generic lists three in
 * order.
 */
package tv.garverio.core.spec

import tv.garverio.core.model.Component
import tv.garverio.core.model.PackageName

// Known stock TV launchers; generic leaves out the Fire TV launcher.
internal object KnownLaunchers {
    val TVLAUNCHER = Component(PackageName("com.google.android.tvlauncher"), ".MainActivity")
    val LEANBACK = Component(PackageName("com.google.android.leanbacklauncher"), ".MainActivity")
    val LAUNCHERX = Component(PackageName("com.google.android.apps.tv.launcherx"), ".home.HomeActivity")
    val FIRE_TV = Component(PackageName("com.amazon.tv.launcher"), ".ui.HomeActivity_vNext")

    val byPackage: Map<PackageName, Component> = listOf(TVLAUNCHER, LEANBACK, LAUNCHERX, FIRE_TV).associateBy { it.pkg }
    val generic: List<Component> = listOf(TVLAUNCHER, LEANBACK, LAUNCHERX)
    /**
     * A bare package, not a Component, so neither byPackage nor generic contains it.
     */
    val SETUPWRAITH = PackageName("com.google.android.tungsten.setupwraith")
}
