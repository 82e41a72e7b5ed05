/*
 * Pairs each allowed setting with its namespace, key string and a regex that its value must match.
 */
package tv.garverio.core.model

enum class SettingKey(
    val ns: SettingsNs,
    val key: String,
    /** Allowed shape of the setting's value. */
    val valueShape: Regex,
) {
    SCREENSAVER_ENABLED(SettingsNs.SECURE, "screensaver_enabled", Regex("^[01]$")),
    SCREENSAVER_COMPONENTS(SettingsNs.SECURE, "screensaver_components", COMPONENT_LIST_RE),
    ENABLED_ACCESSIBILITY(SettingsNs.SECURE, "enabled_accessibility_services", COMPONENT_LIST_RE),
    ACCESSIBILITY_ENABLED(SettingsNs.SECURE, "accessibility_enabled", Regex("^[01]$")),
    /**
     * This shape accepts only the value 0.
     */
    ADB_ENABLED(SettingsNs.GLOBAL, "adb_enabled", Regex("^0$")),
    ADB_WIFI_ENABLED(SettingsNs.GLOBAL, "adb_wifi_enabled", Regex("^0$")),
    /**
     * Accepts 1 to 32 letters, digits, spaces, dots, underscores or hyphens, so an empty name
     * fails.
     */
    DEVICE_NAME(SettingsNs.GLOBAL, "device_name", Regex("^[A-Za-z0-9 ._-]{1,32}$")),
}
