/*
 * Produces a MachineHost for a ModulesMachine, its lambda capturing the incoming CreationExtras
 * and handing them to make.
 */
package tv.garverio.app

import androidx.lifecycle.viewmodel.CreationExtras
import tv.garverio.core.flows.ModulesMachine

private class ModulesMachineFactory(
    private val make: (CreationExtras) -> ModulesMachine,
) : (CreationExtras) -> MachineHost<ModulesMachine> {
    override fun invoke(extras: CreationExtras) = MachineHost { make(extras) }
}
