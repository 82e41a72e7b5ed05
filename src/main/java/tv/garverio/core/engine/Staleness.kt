/*
 * Detects drift between the prior state each plan step recorded and a later snapshot. diff walks
 * the steps and routes each op kind to a check. Enable-state ops go to packageDiff and install ops
 * to presentDiff. Uninstall, settings and home ops are checked inline, and all other ops are
 * ignored.
 */
package tv.garverio.core.engine

import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Prior
import tv.garverio.core.model.Snapshot
import tv.garverio.core.planner.Step

/**
 * Compares the priors recorded on a plan's steps against a [Snapshot].
 * Reports one line per distinct mismatch, e.g.:
 *   "com.vendor.bloat: was ENABLED, now DISABLED"
 */
object Staleness {

    /** The package written by disable, default-state and uninstall ops; null otherwise. */
    fun writeTarget(op: Op): PackageName? = when (op) {
        is Op.Disable -> op.pkg
        is Op.DefaultState -> op.pkg
        is Op.Uninstall -> op.pkg
        else -> null
    }

    /** Returns human-readable mismatch lines; empty means the plan is fresh. */
    fun diff(steps: List<Step>, snapshot: Snapshot): List<String> {
        val out = mutableListOf<String>()
        for (step in steps) {
            // Steps with no recorded prior cannot be compared, so they never produce a line.
            val prior = step.prior ?: continue
            when (val op = step.op) {
                is Op.Disable -> packageDiff(op.pkg, prior, snapshot, out)
                is Op.Enable -> packageDiff(op.pkg, prior, snapshot, out)
                is Op.DefaultState -> packageDiff(op.pkg, prior, snapshot, out)
                is Op.Uninstall -> {
                    // Only a package known to have been present and now gone is reported; one that
                    // appears later is not.
                    if (prior.present == true && op.pkg !in snapshot.packages) {
                        out.add("${op.pkg.value}: was installed, now missing")
                    }
                }
                is Op.Install -> presentDiff(op.pkg, prior, snapshot, out)
                is Op.InstallStream -> presentDiff(op.pkg, prior, snapshot, out)
                is Op.SettingsPut -> {
                    // A key absent from the snapshot is skipped, while a key present with a null
                    // value reads as unset; e.g. prior "1" and now null gives "was 1, now unset".
                    if (op.key in snapshot.settings) {
                        val now = snapshot.settings[op.key]
                        if (now != prior.settingValue) {
                            out.add("${op.key.key}: was ${prior.settingValue ?: "unset"}, now ${now ?: "unset"}")
                        }
                    }
                }
                is Op.SetHome -> {
                    val was = prior.home
                    // A null prior home means nothing was recorded, so no comparison is made.
                    if (was != null && snapshot.home.resolved != was) {
                        out.add("home: was ${was.flat}, now ${snapshot.home.resolved?.flat ?: "none"}")
                    }
                }
                else -> Unit
            }
        }
        // distinct drops repeats when several steps report the same change for one package,
        // keeping first-seen order.
        return out.distinct()
    }

    private fun packageDiff(pkg: PackageName, prior: Prior, snapshot: Snapshot, out: MutableList<String>) {
        val was = prior.packageState ?: return
        val now = snapshot.packages[pkg]?.enabled
        // A package missing from the snapshot is reported as missing rather than compared.
        if (now == null) {
            out.add("${pkg.value}: was ${was.name}, now missing")
        } else if (now != was) {
            out.add("${pkg.value}: was ${was.name}, now ${now.name}")
        }
    }

    private fun presentDiff(pkg: PackageName, prior: Prior, snapshot: Snapshot, out: MutableList<String>) {
        val was = prior.present ?: return
        // Presence is judged only by the key being in snapshot.packages, not by its enabled state.
        val now = pkg in snapshot.packages
        if (was != now) {
            out.add("${pkg.value}: was ${if (was) "installed" else "absent"}, now ${if (now) "installed" else "absent"}")
        }
    }
}
