/*
 * Builds a MachineHost whose lambda creates a RestorePointMachine by calling make with the
 * CreationExtras given to invoke.
 */
package tv.garverio.app

import androidx.lifecycle.viewmodel.CreationExtras
import tv.garverio.core.flows.RestorePointMachine

private class RestorePointMachineFactory(
    private val make: (CreationExtras) -> RestorePointMachine,
) : (CreationExtras) -> MachineHost<RestorePointMachine> {
    override fun invoke(extras: CreationExtras) = MachineHost { make(extras) }
}
