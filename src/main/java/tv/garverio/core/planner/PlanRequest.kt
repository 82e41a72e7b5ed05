/*
 * Defines a sealed family of immutable request values, one per plan flow, each holding only the
 * inputs that flow needs. Because the interface is sealed, a `when` over PlanRequest can cover
 * every variant without an else branch, and adding a variant makes such exhaustive matches fail to
 * compile until they handle it.
 */
package tv.garverio.core.planner

import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Component
import tv.garverio.core.model.LauncherArtifact
import tv.garverio.core.model.Level
import tv.garverio.core.model.Module
import tv.garverio.core.model.ModuleVersion
import tv.garverio.core.model.PackageName
import tv.garverio.core.spec.LauncherConfigDoc
import tv.garverio.core.spec.ProfileResolution

/**
 * One request type per flow a plan can be built for; each variant carries
 * the inputs that flow needs.
 */
sealed interface PlanRequest {

    /**
     * Only resolution, choices, launcher and level are required; config, wallpaper and curtain
     * default to null, so callers may leave them out.
     */
    data class Setup(
        val resolution: ProfileResolution,
        val choices: Choices,
        val launcher: LauncherArtifact,
        val level: Level,
        val config: BlobRef? = null,
        val wallpaper: BlobRef? = null,
        val curtain: LauncherArtifact? = null,
    ) : PlanRequest

    data class AddModule(
        val module: Module,
        val version: ModuleVersion,
        val apk: BlobRef,
        val config: BlobRef? = null,
        val wallpaper: BlobRef? = null,
    ) : PlanRequest

    data class RemoveModule(val pkg: PackageName) : PlanRequest

    /**
     * Unlike in Setup and AddModule, config is required here and wallpaper has no default, so
     * callers must pass null explicitly.
     */
    data class ApplyTheme(
        val doc: LauncherConfigDoc,
        val config: BlobRef,
        val wallpaper: BlobRef?,
    ) : PlanRequest

    data class UpdateLauncher(val launcher: LauncherArtifact) : PlanRequest

    data class UseStockHome(val stock: Component) : PlanRequest

    data class PutBack(val pkg: PackageName) : PlanRequest

    /** Packages that are expected to end up disabled. */
    data class Leftovers(
        val expectedDisabled: Set<PackageName>,
    ) : PlanRequest

    data class UndoEverything(
        val changes: List<ChangeRecord>,
        val removeLauncher: Boolean,
    ) : PlanRequest

    /**
     * Variants with no inputs are data objects, so each is a single instance with equality and
     * toString generated from its name.
     */
    data object BeforeFactoryReset : PlanRequest

    data object DebugOff : PlanRequest

    data class WriteRestorePoint(
        val restorePointJson: BlobRef,
        val restoreTxt: BlobRef,
    ) : PlanRequest

    data class SwitchOff(
        val pkgs: Set<PackageName>,
    ) : PlanRequest

    data object Reboot : PlanRequest
}
