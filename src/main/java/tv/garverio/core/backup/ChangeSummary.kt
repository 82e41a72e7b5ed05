package tv.garverio.core.backup

import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Component
import tv.garverio.core.model.EnabledState
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.RemoteDir
import tv.garverio.core.model.SettingKey
import tv.garverio.core.ops.UndoOrder

/**
 * The net effect of a list of change records: apps switched off, the home component, settings
 * written, apps installed and files pushed.
 */
data class ChangeSummary(
    /** Apps that end up switched off and weren't already disabled before their first change. */
    val switchedOff: List<PackageName>,
    /** The home component before the first home change, if any. */
    val homeBefore: Component?,
    /** The home component set last, if any. */
    val homeNow: Component?,
    /** Settings written, with the value before the first write and the last value written. */
    val settings: List<SettingChange>,
    /** Apps installed that weren't already present and weren't uninstalled later. */
    val installed: List<PackageName>,
    /** Pushed file paths outside the restore dir that weren't removed later. */
    val files: List<String>,
) {
    data class SettingChange(val key: SettingKey, val before: String?, val now: String?)

    companion object {
        /** Collapse [changes] (any order) into a summary. */
        fun of(changes: List<ChangeRecord>): ChangeSummary {
            val firstPrior = LinkedHashMap<PackageName, EnabledState?>()
            // True when the last state op left the app off. Uninstall drops the entry, so only a
            // later disable brings it back.
            val off = LinkedHashMap<PackageName, Boolean>()
            var homeBefore: Component? = null
            var homeSeen = false
            var homeNow: Component? = null
            val settingBefore = LinkedHashMap<SettingKey, String?>()
            val settingNow = LinkedHashMap<SettingKey, String?>()
            val installed = LinkedHashSet<PackageName>()
            val files = LinkedHashSet<String>()
            // Oldest-first so the first record per key/component gives the prior value and the
            // last one gives the final value.
            for (c in changes.sortedWith(UndoOrder.CHRONOLOGICAL)) when (val op = c.op) {
                is Op.Disable -> {
                    // Removing first moves the key to the end, so switchedOff follows the order of
                    // each app's last disable; a plain put would keep its first position.
                    firstPrior.touch(op.pkg, c); off.remove(op.pkg); off[op.pkg] = true
                }
                is Op.Enable -> { firstPrior.touch(op.pkg, c); off[op.pkg] = false }
                is Op.DefaultState -> { firstPrior.touch(op.pkg, c); off[op.pkg] = false }
                // An install over an app whose prior shows it was already present isn't counted.
                is Op.Install -> if (c.prior?.present != true) installed.add(op.pkg)
                is Op.InstallStream -> if (c.prior?.present != true) installed.add(op.pkg)
                is Op.Uninstall -> { installed.remove(op.pkg); off.remove(op.pkg) }
                is Op.SetHome -> {
                    // A separate flag is needed because homeBefore may stay null; testing it for
                    // null would let a later record's prior overwrite it.
                    if (!homeSeen) { homeBefore = c.prior?.home; homeSeen = true }
                    homeNow = op.component
                }
                is Op.SettingsPut -> {
                    // Checking the key rather than the value keeps a null first prior from being
                    // replaced later.
                    if (op.key !in settingBefore) settingBefore[op.key] = c.prior?.settingValue
                    settingNow[op.key] = op.value
                }
                // A push adds its path and a later removal drops it again; pushes into the
                // restore dir are skipped.
                is Op.PushAsset -> if (op.dest.dir != RemoteDir.RESTORE) files.add(op.dest.absolute)
                is Op.RemoveFile -> files.remove(op.path.absolute)
                else -> {}
            }
            // Keep only the apps that weren't already disabled before their first change.
            val wasOff = setOf(EnabledState.DISABLED, EnabledState.DISABLED_USER)
            // An app with no recorded prior state isn't in wasOff, so a disable of it is counted
            // as switched off.
            return ChangeSummary(
                switchedOff = off.filter { it.value && firstPrior[it.key] !in wasOff }.keys.toList(),
                homeBefore = homeBefore,
                homeNow = homeNow,
                settings = settingBefore.keys
                    .sortedBy { it.name }
                    .map { SettingChange(it, settingBefore[it], settingNow[it]) },
                installed = installed.toList(),
                files = files.toList(),
            )
        }

        // Keep the FIRST (oldest) prior-state record per package.
        private fun LinkedHashMap<PackageName, EnabledState?>.touch(pkg: PackageName, c: ChangeRecord) {
            // containsKey, not a null check, so a first record with no prior still wins and a
            // later record's prior can't replace it.
            if (!containsKey(pkg)) this[pkg] = c.prior?.packageState
        }
    }
}
