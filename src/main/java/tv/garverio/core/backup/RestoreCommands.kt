/*
 * Builds the report of how to undo a recorded change set. steps drops transient and
 * restore-point-file changes, finds the apps whose last recorded change removed them, walks the
 * rest in UndoOrder's undo order and sends each chosen change to step. step gets the inverse from
 * OpRenderer and renders it into shell lines. It returns a runnable step (PUT_BACK or REMOVE_APP),
 * a NOT_FROM_LAPTOP step with a reason, or null when there is nothing to report. Descriptions and
 * refusal reasons are cut to ASCII with length caps, and shell lines must each be non-empty,
 * printable ASCII and at most MAX_LINE long.
 */
package tv.garverio.core.backup

import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.RemoteDir
import tv.garverio.core.model.RemotePath
import tv.garverio.core.ops.OpRenderer
import tv.garverio.core.ops.RenderRefused
import tv.garverio.core.ops.UndoOrder

/**
 * Turns a recorded change set into the shell lines that would undo it, each
 * tagged with whether the laptop can run it.
 *
 * The inverse of each change comes from [OpRenderer.inverse] and is turned into
 * shell lines by [OpRenderer.render]. [UndoOrder] decides which changes are the
 * live undo set and in what order.
 */
class RestoreCommands(private val renderer: OpRenderer) {

    /**
     * One step per change that has something to report, in undo order. A change
     * the laptop cannot undo gets a [RestoreStepKind.NOT_FROM_LAPTOP] step.
     */
    fun steps(changes: List<ChangeRecord>): List<RestoreStep> {
        // Read-only and ephemeral ops have nothing to undo, and files in the restore directory
        // belong to the restore point itself, so neither may reach the undo set.
        val lasting = changes.filterNot { isTransient(it.op) || isRestorePointFile(it.op) }
        // A LinkedHashMap filled in chronological order keeps, for each target, the last change
        // made to it. Ops with no target are skipped here but can still reach step through the
        // final else branch below.
        val latestByTarget = LinkedHashMap<UndoOrder.Target, ChangeRecord>()
        for (c in lasting.sortedWith(UndoOrder.CHRONOLOGICAL)) {
            val t = UndoOrder.target(c.op) ?: continue
            latestByTarget[t] = c
        }
        // The key comes straight from latestByTarget, so the non-null assertion cannot fail. An
        // app counts as uninstalled only if its latest change is an Uninstall, so
        // install-then-uninstall and uninstall-only both land here.
        val uninstalled = latestByTarget.filterKeys { it is UndoOrder.Target.App && latestByTarget[it]!!.op is Op.Uninstall }
        val gone: Set<PackageName> = uninstalled.keys.map { (it as UndoOrder.Target.App).pkg }.toSet()

        // Each chosen change is either turned into a step or dropped as null, so the result can be
        // shorter than the undo set.
        return UndoOrder.undoOrder(lasting).mapNotNull { first ->
            when (val t = UndoOrder.target(first.op)) {
                is UndoOrder.Target.PackageEnabled ->
                    if (t.pkg in gone) null else step(first, gone)
                is UndoOrder.Target.App ->
                    when {
                        // For an app that is still installed, the change chosen by the undo order
                        // is undone as is.
                        t.pkg !in gone -> step(first, gone)
                        // This is true only when a prior state was recorded and says the app was
                        // absent. The app was not there before and is gone now, so there is
                        // nothing to do; a missing prior falls through to the else branch.
                        first.prior?.present == false -> null
                        else -> step(latestByTarget.getValue(t), gone)
                    }
                is UndoOrder.Target.File -> {
                    // Files under a removed app's data directory went away with the app, so no
                    // step is offered for them.
                    val owner = t.path.ownerOf()
                    when {
                        owner != null && owner in gone -> null
                        // The file was absent at the start and is absent again after its last
                        // change, so it already matches the old state.
                        latestByTarget.getValue(t).op is Op.RemoveFile &&
                            first.prior?.present == false -> null
                        // The first change deleted a file that did not exist, so that change on
                        // its own undoes to nothing. Pairing the latest change with the first
                        // change's "absent" prior makes the step delete whatever the later changes
                        // wrote.
                        first.op is Op.RemoveFile && first.prior?.present == false ->
                            step(latestByTarget.getValue(t).copy(prior = first.prior), gone)
                        else -> step(first, gone)
                    }
                }
                else -> step(first, gone)
            }
        }
    }

    /**
     * The description starts from the change itself and is replaced with a description of the
     * inverse once the inverse has been rendered.
     */
    private fun step(change: ChangeRecord, gone: Set<PackageName>): RestoreStep? {
        val what = TextSafety.ascii("${describeChange(change.op)} (plan step ${change.step})", MAX_TEXT)
        val prior = change.prior
            ?: return RestoreStep(
                kind = RestoreStepKind.NOT_FROM_LAPTOP,
                change = change,
                inverse = null,
                description = what,
                shellLines = emptyList(),
                reason = "there is no record of how it was before, so it is left as it is",
            )

        // A missing inverse is silent for enable/disable/default-state and settings changes, and
        // is reported with a per-kind reason for everything else.
        val inverse = renderer.inverse(change.op, prior)
            ?: return if (nothingToPutBack(change.op)) {
                null
            } else {
                RestoreStep(
                    kind = RestoreStepKind.NOT_FROM_LAPTOP,
                    change = change,
                    inverse = null,
                    description = what,
                    shellLines = emptyList(),
                    reason = cannotUndo(change.op),
                )
            }

        // An inverse that would be only transient leaves nothing to report.
        if (isTransient(inverse)) return null
        // Commands for packages that are now uninstalled are dropped. An Install inverse has no
        // package here, so a reinstall step is not dropped.
        inverse.packageOf()?.let { p -> if (p in gone) return null }

        val rendered = try {
            renderer.render(inverse)
        } catch (e: RenderRefused) {
            return RestoreStep(
                kind = RestoreStepKind.NOT_FROM_LAPTOP,
                change = change,
                inverse = inverse,
                description = what,
                shellLines = emptyList(),
                reason = TextSafety.ascii("the app refused the command that would put it back: ${e.reason}", MAX_REASON),
            )
        }
        // The text is capped at MAX_TEXT, which is 160 characters, like the change description.
        val describedInverse = TextSafety.ascii(describeInverse(inverse), MAX_TEXT)

        // A transfer needs a file from the phone, which the laptop cannot supply.
        rendered.transfer?.let {
            // The returned step keeps the inverse, so the report still shows what would be needed.
            return RestoreStep(
                kind = RestoreStepKind.NOT_FROM_LAPTOP,
                change = change,
                inverse = inverse,
                description = describedInverse,
                shellLines = emptyList(),
                reason = "it needs a file from the phone; use the app's Undo everything instead",
            )
        }
        val lines = rendered.lines.map { it.text }
        // An empty render means there is nothing to run, so there is no step.
        if (lines.isEmpty()) return null
        // One bad line rejects the whole step rather than running only part of it.
        if (lines.any { it.isEmpty() || it.length > MAX_LINE || !TextSafety.isPrintableAscii(it) }) {
            return RestoreStep(
                kind = RestoreStepKind.NOT_FROM_LAPTOP,
                change = change,
                inverse = inverse,
                description = describedInverse,
                shellLines = emptyList(),
                reason = "its command is not a single printable line",
            )
        }
        // Undoing an install renders as an Uninstall, so it is marked REMOVE_APP. Every other
        // runnable inverse puts earlier state back.
        val kind = if (inverse is Op.Uninstall) RestoreStepKind.REMOVE_APP else RestoreStepKind.PUT_BACK
        return RestoreStep(
            kind = kind,
            change = change,
            inverse = inverse,
            description = describedInverse,
            shellLines = lines,
            reason = null,
        )
    }

    companion object {
        /** Longest shell line accepted in a restore step. */
        const val MAX_LINE = 131_000

        /** Ops that leave no lasting state behind to restore. */
        fun isTransient(op: Op): Boolean = when (op) {
            is Op.Read,
            is Op.VerifyHome,
            is Op.Settle,
            is Op.ArmHomeWatchdog,
            is Op.ConfirmHome,
            is Op.KillWatchdog,
            Op.PressHome,
            is Op.RestartHome,
            is Op.StartActivity,
            Op.DebugOff,
            Op.Reboot, -> true
            is Op.Mkdir -> true
            is Op.CurtainCue -> true
            else -> false
        }

        /**
         * RemoteDir.RESTORE holds the restore point's own files. Writes and deletes there are
         * bookkeeping, not changes to undo.
         */
        fun isRestorePointFile(op: Op): Boolean = when (op) {
            is Op.PushAsset -> op.dest.dir == RemoteDir.RESTORE
            is Op.RemoveFile -> op.path.dir == RemoteDir.RESTORE
            else -> false
        }

        /**
         * Changes whose missing inverse means there is nothing to put back, so
         * no step is reported for them.
         */
        private fun nothingToPutBack(op: Op): Boolean = when (op) {
            is Op.Disable, is Op.Enable, is Op.DefaultState -> true
            is Op.SettingsPut -> true
            else -> false
        }

        /**
         * Only ops that act on a package by name, or that set the home screen through its
         * component, give a package here.
         */
        private fun Op.packageOf(): PackageName? = when (this) {
            is Op.Enable -> pkg
            is Op.Disable -> pkg
            is Op.DefaultState -> pkg
            is Op.Uninstall -> pkg
            is Op.SetHome -> component.pkg
            else -> null
        }

        // A file under /Android/data/<package>/ is owned by that package.
        private fun RemotePath.ownerOf(): PackageName? {
            // For example, a dir of "/sdcard/Android/data/com.a/files" gives rest "com.a/files"
            // and owner "com.a". A dir ending in the marker gives an empty name and so no owner.
            val marker = "/Android/data/"
            val start = dir.path.indexOf(marker)
            if (start < 0) return null
            val rest = dir.path.substring(start + marker.length)
            val name = rest.substringBefore('/')
            return name.takeIf { it.isNotEmpty() }?.let { PackageName(it) }
        }

        /** What the change did. */
        fun describeChange(op: Op): String = when (op) {
            is Op.Disable -> "Switched off ${op.pkg}"
            is Op.Enable -> "Switched on ${op.pkg}"
            is Op.DefaultState -> "Reset ${op.pkg} to its default state"
            is Op.Install -> "Installed ${op.pkg}"
            is Op.InstallStream -> "Installed ${op.pkg}"
            is Op.Uninstall -> "Removed ${op.pkg}"
            is Op.SettingsPut -> {
                // A null value means the setting was cleared, not set to the text "null".
                val target = op.key.key
                if (op.value == null) "Cleared the setting $target" else "Set $target to ${op.value}"
            }
            is Op.SetHome -> "Made ${op.component.flat} the home screen"
            is Op.PushAsset -> "Wrote ${op.dest.absolute}"
            is Op.RemoveFile -> "Deleted ${op.path.absolute}"
            else -> "Ran ${ChangeJson.typeOf(op)}"
        }

        /** What the inverse command does. */
        fun describeInverse(op: Op): String = when (op) {
            is Op.Enable -> "Switch back on: ${op.pkg}"
            is Op.Disable -> "Switch off again: ${op.pkg}"
            is Op.DefaultState -> "Back to its default state: ${op.pkg}"
            is Op.Uninstall -> "Remove the app: ${op.pkg}"
            is Op.SettingsPut -> {
                // A null value in the inverse restores the setting to unset.
                val target = op.key.key
                if (op.value == null) "Setting $target back to not set" else "Setting $target back to ${op.value}"
            }
            is Op.SetHome -> "Home screen back to ${op.component.flat}"
            is Op.RemoveFile -> "Delete ${op.path.absolute}"
            else -> describeChange(op)
        }

        /**
         * These are the reasons for changes that had a prior state but no inverse. Op kinds not
         * listed get the generic text.
         */
        private fun cannotUndo(op: Op): String = when (op) {
            is Op.PushAsset ->
                "the earlier file has to be pushed from the phone; use Undo everything in the app"
            is Op.Install, is Op.InstallStream ->
                "the app was already on the TV, so it stays"
            is Op.Uninstall ->
                "the app cannot be reinstalled from here"
            else -> "this change has no undo"
        }

        /**
         * MAX_TEXT caps descriptions, and MAX_REASON caps the refusal reason that embeds the
         * renderer's own message.
         */
        private const val MAX_TEXT = 160
        private const val MAX_REASON = 200
    }
}
