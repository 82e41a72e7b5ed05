/*
 * Names the snackbar kinds a screen can show; each constant picks one message.
 */
package tv.garverio.core.flows

/** Which snackbar to show. */
enum class SnackKind {
    PUT_BACK,
    SWITCHED_OFF,
    HOME_SAVED,
    MODULE_REMOVED,
    EXPORT_SAVED,
    EXPORT_FAILED,
    FAILED,
    HOME_UPDATED,
    KEPT_TV_INPUT,
    KEPT_ON,
    RUN_BUSY,
    RUN_BUSY_ANY,
}
