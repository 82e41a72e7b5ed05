/*
 * Enumerates named device behaviours as plain constants with no data or logic of their own.
 */
package tv.garverio.core.model

enum class Quirk {
    HDMI_SWITCH,
    HOME_TAKEOVER_SETUPWRAITH,
    EXTRA_HOME_CLAIMERS,
    REENABLED_AT_BOOT,
    REBOOT_COMMAND,
    WIRELESS_DEBUG_PAIRING_REQUIRED,
    USB_POWER_CUT_WHILE_DEBUGGING,
    SETTLE_BEFORE_REBOOT,
    STOCK_LAUNCHER_KEEP_ENABLED,
}
