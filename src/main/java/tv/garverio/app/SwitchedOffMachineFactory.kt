/*
 * Wraps make in a MachineHost lambda that builds a SwitchedOffMachine from the CreationExtras
 * passed to invoke.
 */
package tv.garverio.app

import androidx.lifecycle.viewmodel.CreationExtras
import tv.garverio.core.flows.SwitchedOffMachine

private class SwitchedOffMachineFactory(
    private val make: (CreationExtras) -> SwitchedOffMachine,
) : (CreationExtras) -> MachineHost<SwitchedOffMachine> {
    override fun invoke(extras: CreationExtras) = MachineHost { make(extras) }
}
