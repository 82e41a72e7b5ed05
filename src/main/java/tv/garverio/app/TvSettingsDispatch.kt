/*
 * Wraps the TV settings machine as a function of its intents, where each call dispatches exactly
 * one intent.
 */
package tv.garverio.app

import tv.garverio.core.flows.TvSettingsIntent
import tv.garverio.core.flows.TvSettingsMachine

internal class TvSettingsDispatch(private val machine: TvSettingsMachine) : (TvSettingsIntent) -> Unit {
    override operator fun invoke(intent: TvSettingsIntent) = machine.dispatch(intent)
}
