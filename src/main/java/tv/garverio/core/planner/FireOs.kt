/*
 * Detects Fire OS from device facts, then, given a snapshot, from installed packages and home
 * launcher state.
 */
package tv.garverio.core.planner

import tv.garverio.core.model.DeviceFacts
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Snapshot

object FireOs {
    val HOMES = setOf(PackageName("com.amazon.tv.launcher"), PackageName("com.amazon.firehomestarter"))
    const val MAKER = "amazon"
    const val MODEL_PREFIX = "AFT"

    fun isHome(pkg: PackageName) = pkg in HOMES

    /**
     * Checks stop at the first match; manufacturer and brand compare trimmed and
     * case-insensitively, so " Amazon " matches.
     */
    fun isFireOs(facts: DeviceFacts, snapshot: Snapshot?): Boolean {
        if (MAKER.equals(facts.manufacturer.trim(), ignoreCase = true)) return true
        if (MAKER.equals(facts.brand.trim(), ignoreCase = true)) return true
        if (facts.model.trim().startsWith(MODEL_PREFIX, ignoreCase = true)) return true
        // Without a snapshot, only the three fact checks apply.
        if (snapshot == null) return false
        if (HOMES.any { it in snapshot.packages }) return true
        if (snapshot.home.resolved?.let { isHome(it.pkg) } == true) return true
        if (snapshot.home.claimants.any { isHome(it.component.pkg) }) return true
        return false
    }
}
