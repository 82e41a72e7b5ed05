/*
 * Stages declared from SCAN to FINALE; enum ordinal and compareTo follow this order.
 */
package tv.garverio.core.model

enum class CurtainStage {
    SCAN,
    RESTORE_SAVED,
    OFF,
    GROUP_DONE,
    INSTALL,
    INSTALLED,
    FINALE,
}
