package tv.garverio.core.engine

import tv.garverio.core.model.Op
import tv.garverio.core.planner.GuardedSection

/** In-section step contract: inside a guarded section the engine runs ONLY
 *  ENABLE/SET_HOME/PRESS_HOME/VERIFY_HOME, KILL_WATCHDOG, CONFIRM_HOME (which must
 *  carry the guarded token). */
object StepR {
    /**
     * ConfirmHome and KillWatchdog pass only with this section's token; any op not listed,
     * including ones added later, falls to else and is refused.
     */
    fun allows(op: Op, section: GuardedSection): Boolean = when (op) {
        is Op.ConfirmHome -> op.token == section.token
        is Op.KillWatchdog -> op.token == section.token
        is Op.Enable, is Op.SetHome, is Op.VerifyHome, Op.PressHome -> true
        else -> false
    }

    /** Ops that must succeed inside a section. */
    fun mustSucceed(op: Op): Boolean =
        op is Op.Enable || op is Op.SetHome || op is Op.VerifyHome
}
