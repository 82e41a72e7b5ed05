/*
 * Gives composables a callback that passes each LeftoversIntent to LeftoversMachine.dispatch.
 */
package tv.garverio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.garverio.core.flows.LeftoversIntent
import tv.garverio.core.flows.LeftoversMachine

/**
 * Because remember is keyed on machine, the same dispatcher survives recomposition until a
 * different machine arrives.
 */
@Composable
internal fun rememberLeftoversDispatch(machine: LeftoversMachine): (LeftoversIntent) -> Unit =
    remember(machine) { LeftoversDispatchRef(machine) }

/** Bound method reference to [LeftoversMachine.dispatch]. */
private class LeftoversDispatchRef(
    private val machine: LeftoversMachine,
) : (LeftoversIntent) -> Unit by machine::dispatch
