/*
 * Closed set of twenty probe kinds; inserting one mid-list shifts every later ordinal.
 */
package tv.garverio.core.model

enum class ProbeKind {
    PROPS, PACKAGES, DISABLED, HOME, HOME_FOCUS, TIF_INPUTS, CEC, SETTINGS, IME, SCREENSAVER, SCREENCAP, SHA256_OF_FILE, SHA256_OF_INSTALLED, PACKAGE_DUMP, PERSISTENT, DF_DATA, WATCHDOG_ALIVE, BOOT_ID, BOOT_COMPLETED, LAUNCHER_DIR
}
