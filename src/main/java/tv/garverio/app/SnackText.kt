/*
 * Turns a Core snackbar effect into a string resource id plus named format arguments, taking the
 * strings from the setup, manage, launcher, modules and backup feature modules.
 */
package tv.garverio.app

import tv.garverio.core.flows.ManageEffect
import tv.garverio.core.flows.SnackKind
import tv.garverio.feature.backup.R as BackupR
import tv.garverio.feature.launcher.R as LauncherR
import tv.garverio.feature.manage.R as ManageR
import tv.garverio.feature.modules.R as ModulesR
import tv.garverio.feature.setup.R as SetupR

/** Maps a Core [ManageEffect.Snackbar] kind onto its string resource id and named format args. */
internal object SnackText {
  /**
   * With no else branch, this when compiles only while every SnackKind has a row, so a new kind
   * must be mapped here; kinds paired with emptyMap pass no arguments and ignore e.name.
   */
  fun of(e: ManageEffect.Snackbar): Pair<Int, Map<String, Any>> = when (e.kind) {
    SnackKind.KEPT_ON -> SetupR.string.done_skipped to mapOf("name" to e.name)
    SnackKind.SWITCHED_OFF -> SetupR.string.customise_snackbar_off to mapOf("name" to e.name)
    SnackKind.PUT_BACK -> ManageR.string.switchedoff_snackbar to mapOf("name" to e.name)
    SnackKind.KEPT_TV_INPUT -> SetupR.string.kept_tv_input to mapOf("name" to e.name)
    SnackKind.FAILED -> SetupR.string.stop_step_failed_title to emptyMap()
    SnackKind.HOME_SAVED -> LauncherR.string.home_snackbar_done to emptyMap()
    // The effect's name field is passed under the key version here, so e.name must carry the
    // version text for this kind.
    SnackKind.HOME_UPDATED -> LauncherR.string.home_update_done to mapOf("version" to e.name)
    SnackKind.MODULE_REMOVED -> ModulesR.string.modules_removed to mapOf("name" to e.name)
    SnackKind.EXPORT_SAVED -> BackupR.string.restore_export_saved to emptyMap()
    SnackKind.EXPORT_FAILED -> BackupR.string.restore_export_failed to emptyMap()
    SnackKind.RUN_BUSY -> ManageR.string.tvsettings_forget_busy to emptyMap()
    // Here e.name fills the tv argument instead of name.
    SnackKind.RUN_BUSY_ANY -> ManageR.string.appsettings_delete_all_busy to mapOf("tv" to e.name)
  }
}
