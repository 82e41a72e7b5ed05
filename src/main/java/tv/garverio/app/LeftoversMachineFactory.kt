/*
 * Maps CreationExtras to a MachineHost wrapping a lambda that calls make with those extras to
 * produce a LeftoversMachine.
 */
package tv.garverio.app

import androidx.lifecycle.viewmodel.CreationExtras
import tv.garverio.core.flows.LeftoversMachine

private class LeftoversMachineFactory(
    private val make: (CreationExtras) -> LeftoversMachine,
) : (CreationExtras) -> MachineHost<LeftoversMachine> {
    override fun invoke(extras: CreationExtras) = MachineHost { make(extras) }
}
