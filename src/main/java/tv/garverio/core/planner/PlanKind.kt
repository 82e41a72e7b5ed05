/*
 * Names the fourteen purposes a plan can be built for; each Plan carries exactly one of them in
 * its kind field.
 */
package tv.garverio.core.planner

/** What a plan is for. */
public enum class PlanKind {
    SETUP,
    PUT_BACK,
    SWITCH_OFF,
    LEFTOVERS,
    THEME,
    ADD_MODULE,
    REMOVE_MODULE,
    USE_STOCK_HOME,
    UNDO_EVERYTHING,
    BEFORE_FACTORY_RESET,
    DEBUG_OFF,
    WRITE_RESTORE_POINT,
    REBOOT,
    UPDATE_LAUNCHER,
}
