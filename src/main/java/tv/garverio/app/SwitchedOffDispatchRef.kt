/*
 * Gives composables a callback that forwards each SwitchedOffIntent to
 * SwitchedOffMachine.dispatch.
 */
package tv.garverio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.garverio.core.flows.SwitchedOffIntent
import tv.garverio.core.flows.SwitchedOffMachine

/**
 * Keyed on machine, so recompositions get the same dispatcher back and a new one is created only
 * when the machine instance changes.
 */
@Composable
internal fun rememberSwitchedOffDispatch(machine: SwitchedOffMachine): (SwitchedOffIntent) -> Unit =
    remember(machine) { SwitchedOffDispatchRef(machine) }

/** Bound method reference to [SwitchedOffMachine.dispatch]. */
private class SwitchedOffDispatchRef(
    private val machine: SwitchedOffMachine,
) : (SwitchedOffIntent) -> Unit by machine::dispatch
