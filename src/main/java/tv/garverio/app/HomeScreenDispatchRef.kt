/*
 * Gives composables a callback that forwards each HomeScreenIntent to HomeScreenMachine.dispatch.
 */
package tv.garverio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.garverio.core.flows.HomeScreenIntent
import tv.garverio.core.flows.HomeScreenMachine

/**
 * Keyed on machine, so recompositions reuse one dispatcher and a new one is built only when the
 * machine instance changes.
 */
@Composable
internal fun rememberHomeScreenDispatch(machine: HomeScreenMachine): (HomeScreenIntent) -> Unit =
    remember(machine) { HomeScreenDispatchRef(machine) }

/** Bound method reference to [HomeScreenMachine.dispatch]. */
private class HomeScreenDispatchRef(
    private val machine: HomeScreenMachine,
) : (HomeScreenIntent) -> Unit by machine::dispatch
