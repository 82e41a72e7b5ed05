package tv.garverio.core.flows

import tv.garverio.core.model.Component
import tv.garverio.core.model.PackageName

/** Package and home activity of the launcher app. */
object Launcher {
    /**
     * home is built from this pkg, so changing it moves both.
     */
    val pkg = PackageName("com.gathin.tvhome")
    val home = Component(pkg, ".MainActivity")
}
