/*
 * Builds a MachineHost around a lambda that captures the given CreationExtras and calls make with
 * them to create a SetupMachine.
 */
package tv.garverio.app

import androidx.lifecycle.viewmodel.CreationExtras
import tv.garverio.core.flows.SetupMachine

/** Named view-model factory. */
private class SetupMachineFactory(
    private val make: (CreationExtras) -> SetupMachine,
) : (CreationExtras) -> MachineHost<SetupMachine> {
    override fun invoke(extras: CreationExtras) = MachineHost { make(extras) }
}
