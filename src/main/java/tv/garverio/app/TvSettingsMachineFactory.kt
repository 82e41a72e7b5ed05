/*
 * Converts CreationExtras into a MachineHost whose lambda calls make with them to build a
 * TvSettingsMachine.
 */
package tv.garverio.app

import androidx.lifecycle.viewmodel.CreationExtras
import tv.garverio.core.flows.TvSettingsMachine

private class TvSettingsMachineFactory(
    private val make: (CreationExtras) -> TvSettingsMachine,
) : (CreationExtras) -> MachineHost<TvSettingsMachine> {
    override fun invoke(extras: CreationExtras) = MachineHost { make(extras) }
}
