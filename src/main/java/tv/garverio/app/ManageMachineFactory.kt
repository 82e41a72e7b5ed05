/*
 * Given CreationExtras, returns a MachineHost whose lambda captures the extras and builds a
 * ManageMachine through make.
 */
package tv.garverio.app

import androidx.lifecycle.viewmodel.CreationExtras
import tv.garverio.core.flows.ManageMachine

private class ManageMachineFactory(
    private val make: (CreationExtras) -> ManageMachine,
) : (CreationExtras) -> MachineHost<ManageMachine> {
    override fun invoke(extras: CreationExtras) = MachineHost { make(extras) }
}
