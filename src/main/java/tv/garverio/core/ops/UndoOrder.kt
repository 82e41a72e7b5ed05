package tv.garverio.core.ops

import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.RemotePath
import tv.garverio.core.model.SettingKey

/**
 * Order in which recorded changes are undone: only the earliest change per
 * target counts, and targets are undone phase by phase, latest first within
 * a phase.
 */
object UndoOrder {
    /** Orders changes by time, then by step. */
    val CHRONOLOGICAL: Comparator<ChangeRecord> = compareBy({ it.atMs }, { it.step })

    /** The state an op changes, or null for ops that change nothing to undo. */
    fun target(op: Op): Target? = when (op) {
        is Op.Disable -> Target.PackageEnabled(op.pkg)
        is Op.Enable -> Target.PackageEnabled(op.pkg)
        is Op.DefaultState -> Target.PackageEnabled(op.pkg)
        is Op.SettingsPut -> Target.Setting(op.key)
        is Op.SetHome -> Target.Home
        is Op.Install -> Target.App(op.pkg)
        is Op.InstallStream -> Target.App(op.pkg)
        is Op.Uninstall -> Target.App(op.pkg)
        is Op.PushAsset -> Target.File(op.dest)
        is Op.RemoveFile -> Target.File(op.path)
        is Op.VerifyHome, is Op.ArmHomeWatchdog, is Op.ConfirmHome, is Op.KillWatchdog,
        Op.PressHome, is Op.Mkdir, is Op.RestartHome, is Op.StartActivity, is Op.Read,
        is Op.Settle, Op.Reboot, Op.DebugOff, is Op.CurtainCue -> null
    }

    /** The chronologically first change of each target, in first-seen order. */
    fun earliest(changes: List<ChangeRecord>): List<ChangeRecord> {
        // Insertion order is kept, so the values come out in chronological order of each target's
        // first change.
        val first = LinkedHashMap<Target, ChangeRecord>()
        // Sorting first makes putIfAbsent keep the earliest change. Ties on atMs fall back to
        // step.
        for (c in changes.sortedWith(CHRONOLOGICAL)) {
            // Ops with no target are dropped and never appear in the undo order.
            val t = target(c.op) ?: continue
            first.putIfAbsent(t, c)
        }
        return first.values.toList()
    }

    /** Earliest changes grouped by phase, each group in reverse order. */
    fun undoOrder(changes: List<ChangeRecord>): List<ChangeRecord> {
        // Example: Disable(a)@1, SettingsPut(k)@2, Disable(b)@3, Enable(a)@4 undo as Disable(b),
        // Disable(a), SettingsPut(k). Enable(a) is dropped because a already has an earlier
        // change.
        val first = earliest(changes)
        return Phase.entries.flatMap { phase ->
            first.filter { target(it.op)!!.phase == phase }.asReversed()
        }
    }

    /**
     * Declaration order is the undo order across phases. Reordering the entries changes which kind
     * of state is restored first.
     */
    enum class Phase {
        PACKAGES,
        SETTINGS,
        HOME,
        APPS,
        FILES,
    }

    /**
     * Targets are map keys, so equal targets merge. Disable, Enable and DefaultState of one
     * package share one entry, and so do Install and Uninstall.
     */
    sealed interface Target {
        val phase: Phase

        data class PackageEnabled(val pkg: PackageName) : Target {
            override val phase: Phase get() = Phase.PACKAGES
        }

        data class Setting(val key: SettingKey) : Target {
            override val phase: Phase get() = Phase.SETTINGS
        }

        data object Home : Target {
            override val phase: Phase get() = Phase.HOME
        }

        data class App(val pkg: PackageName) : Target {
            override val phase: Phase get() = Phase.APPS
        }

        data class File(val path: RemotePath) : Target {
            override val phase: Phase get() = Phase.FILES
        }
    }
}
