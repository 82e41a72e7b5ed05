/*
 * Adapts the restore-point machine to a plain function type, so callers can send intents without
 * holding the machine itself.
 */
package tv.garverio.app

import tv.garverio.core.flows.RestorePointIntent
import tv.garverio.core.flows.RestorePointMachine

// Forwards intents to the restore-point machine.
internal class RestorePointDispatch(private val machine: RestorePointMachine) : (RestorePointIntent) -> Unit {
    override operator fun invoke(intent: RestorePointIntent) = machine.dispatch(intent)
}
