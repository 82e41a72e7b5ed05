package tv.garverio.core.spec

import kotlinx.serialization.json.JsonElement
import tv.garverio.core.model.PackageName

/**
 * Launcher configuration document.
 *
 * Every field except [unknown] is nullable and defaults to `null`, so a value
 * that is not set stays distinguishable from one that is. [unknown] defaults
 * to an empty map.
 */
data class LauncherConfigDoc(
    val dockApps: List<PackageName>? = null,
    val hiddenApps: List<PackageName>? = null,
    val liveTvPackage: String? = null,
    val liveTvAction: String? = null,
    val sourcePanelService: String? = null,
    val sourcePanelAction: String? = null,
    val columns: Int? = null,
    val rowsBelowDock: Int? = null,
    val shamsiDate: Boolean? = null,
    val vpnApp: String? = null,
    val showHomeSettingsShortcut: Boolean? = null,
    val backgroundColor: String? = null,
    val wallpaper: Boolean? = null,
    val unknown: Map<String, JsonElement> = emptyMap(),
    val inputAction: String? = null,
    val moduleCards: Boolean? = null,
    val fillDock: Boolean? = null,
    val animations: Boolean? = null,
    val advancedEffects: Boolean? = null,
    val greetingName: String? = null,
    val reducedMotion: Boolean? = null,
    val dockTitle: Boolean? = null,
    val dockRow: Boolean? = null,
    val reorderButton: Boolean? = null,
    val showStats: Boolean? = null,
    val appLibrary: Boolean? = null,
    val skyIntensity: Int? = null,
    val settingsKeyKeycodes: List<Int>? = null,
    val settingsKeyPanel: Boolean? = null,
    val festival: String? = null,
    val festivalUntil: String? = null,
    val greeting: String? = null,
    val accentColor: String? = null,
    val launchActions: List<String>? = null,
    val appLabels: List<String>? = null,
    val appBanners: List<String>? = null,
    val inputKeyKeycodes: List<Int>? = null,
    val appKeys: List<String>? = null,
    val cinematicHome: Boolean? = null,
    val wallpaperRotationMinutes: Int? = null,
    val wallpaperDim: Int? = null,
    val raceCalendar: List<LauncherRace>? = null,
)
