/*
 * Turns CreationExtras into a MachineHost whose lambda builds a HomeScreenMachine by passing those
 * same extras to make.
 */
package tv.garverio.app

import androidx.lifecycle.viewmodel.CreationExtras
import tv.garverio.core.flows.HomeScreenMachine

private class HomeScreenMachineFactory(
    private val make: (CreationExtras) -> HomeScreenMachine,
) : (CreationExtras) -> MachineHost<HomeScreenMachine> {
    override fun invoke(extras: CreationExtras) = MachineHost { make(extras) }
}
