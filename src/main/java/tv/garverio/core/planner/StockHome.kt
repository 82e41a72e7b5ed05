package tv.garverio.core.planner

import tv.garverio.core.model.Component
import tv.garverio.core.model.Snapshot

/**
 * Which of the stock launchers holds the home role.
 *
 * Among the home claimants, the first match wins in this order: the resolved claimant that is on the
 * stock list, any claimant on the stock list, the resolved claimant sharing a package with a stock
 * launcher, any claimant sharing a package with a stock launcher.
 */
object StockHome {

    fun of(snapshot: Snapshot, stockLaunchers: List<Component>): Component? {
        val candidates = snapshot.home.claimants.map { it.component }
        val resolved = snapshot.home.resolved
        // An exact stock component beats a package match, and the resolved claimant breaks ties;
        // with no claimants or an empty stock list this gives null.
        return candidates.firstOrNull { it == resolved && stockLaunchers.contains(it) }
            ?: candidates.firstOrNull { it in stockLaunchers }
            ?: candidates.firstOrNull { it == resolved && stockPkg(stockLaunchers, it) }
            ?: candidates.firstOrNull { stockPkg(stockLaunchers, it) }
    }

    private fun stockPkg(stockLaunchers: List<Component>, c: Component): Boolean =
        stockLaunchers.any { it.pkg == c.pkg }

    /**
     * Whether the resolved home is a launcher the person installed, with no stock home found among
     * the claimants.
     */
    fun changedByPerson(snapshot: Snapshot, stockLaunchers: List<Component>): Boolean {
        // With no resolved home, nothing counts as changed.
        val resolved = snapshot.home.resolved ?: return false
        // Any stock claimant keeps this false, even while the person's own launcher is the
        // resolved home.
        return of(snapshot, stockLaunchers) == null &&
            SwitchOffRule.isPersonsLauncher(resolved.pkg, snapshot)
    }
}
