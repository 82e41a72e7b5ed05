package tv.garverio.core.spec

/**
 * The effective launcher configuration.
 */
data class EffectiveConfig(
    /** Apps pinned to the launcher's dock, in order, as package names. */
    val dockApps: List<String>,
    /** Packages to hide from the launcher's app list. */
    val hiddenApps: List<String>,
    /** Package that owns broadcast channels. Empty when absent. */
    val liveTvPackage: String,
    /** Broadcast action sent by the Live TV dock tile. Empty when absent. */
    val liveTvAction: String,
    /** Component opened by the optional source panel. Empty when absent. */
    val sourcePanelService: String,
    /** Broadcast action sent by the optional source panel. Empty when absent. */
    val sourcePanelAction: String,

    // ── Launcher appearance knobs ──
    /** App-grid columns. */
    val columns: Int,
    /** Rows of the grid below the dock. */
    val rowsBelowDock: Int,
    /** Show the dock date as Shamsi instead of Gregorian. */
    val shamsiDate: Boolean,
    /** VPN component, or "" when absent. */
    val vpnApp: String,
    /** Show the settings shortcut on the home screen. */
    val showHomeSettingsShortcut: Boolean,
    /** Optional launcher background color. */
    val backgroundColorArgb: Int,
    /** Whether a wallpaper is shown. */
    val wallpaper: Boolean,
    /** Input/Source target, or "" when absent. */
    val inputAction: String,
    /** Whether module cards are shown. */
    val moduleCards: Boolean,

    // ── The rest of the launcher configuration ──
    /** Fill empty dock slots with installed apps. */
    val fillDock: Boolean = true,
    /** Microinteractions on. */
    val animations: Boolean = true,
    /** Advanced visual effects permitted. */
    val advancedEffects: Boolean = false,
    /** Owner greeting text; "" keeps the built-in greeting. */
    val greetingName: String = "",
    /** Stronger motion-off fallback. */
    val reducedMotion: Boolean = false,
    /** Personalized title above the dock row. */
    val dockTitle: Boolean = true,
    /** Show the pinned-app dock row. */
    val dockRow: Boolean = true,
    /** Show a button as the reorder control. */
    val reorderButton: Boolean = false,
    /** Show the status pills. */
    val showStats: Boolean = false,
    /** Show the app library. */
    val appLibrary: Boolean = false,
    /** Decorative sky intensity. */
    val skyIntensity: Int = 0,
    /** Keycodes that open the settings panel while the launcher is focused. */
    val settingsKeyKeycodes: List<Int> = emptyList(),
    /** Whether those keycodes open the panel while the launcher is focused. */
    val settingsKeyPanel: Boolean = false,
    /** Current festival, or "" when none. */
    val festival: String = "",
    /** The festival's end bound; "" when none is active. */
    val festivalUntil: String = "",
    /** Greeting text shown by the launcher. */
    val greeting: String = "",
    /** Accent color as ARGB. */
    val accentColorArgb: Int = 0,
    /** App grid-card action overrides. */
    val launchActions: Map<String, String> = emptyMap(),
    /** App grid-card label overrides. */
    val appLabels: Map<String, String> = emptyMap(),
    /** App grid-card banners. */
    val appBanners: Map<String, String> = emptyMap(),
    /** Keycodes that trigger the input action. */
    val inputKeyKeycodes: List<Int> = emptyList(),
    /** App launch keys. */
    val appKeys: List<String> = emptyList(),
    /** Cinematic home layout. */
    val cinematicHome: Boolean = false,
    /** Wallpaper rotation interval in minutes; 0 off. */
    val wallpaperRotationMinutes: Int = 0,
    /** Manual wallpaper darkness. */
    val wallpaperDim: Int = 0,
    /** Race calendar shown by the launcher. */
    val raceCalendar: List<LauncherRace> = emptyList(),
)
