/*
 * Gives composables a callback that routes each ModulesIntent to ModulesMachine.dispatch.
 */
package tv.garverio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.garverio.core.flows.ModulesIntent
import tv.garverio.core.flows.ModulesMachine

/**
 * Keyed on machine, so the returned function keeps its identity across recompositions and changes
 * only with the machine.
 */
@Composable
internal fun rememberModulesDispatch(machine: ModulesMachine): (ModulesIntent) -> Unit =
    remember(machine) { ModulesDispatchRef(machine) }

/** Bound method reference to [ModulesMachine.dispatch]. */
private class ModulesDispatchRef(
    private val machine: ModulesMachine,
) : (ModulesIntent) -> Unit by machine::dispatch
