package tv.garverio.core.flows

import kotlinx.coroutines.flow.FlowCollector
import tv.garverio.core.registry.IndexState

/** Reloads the machine on every index state it receives. */
internal class ModulesMachineCollector(
    private val machine: ModulesMachine,
) : FlowCollector<IndexState> {
    override suspend fun emit(value: IndexState) {
        // The received state is ignored, so every emission, even a repeated one, triggers a full
        // reload.
        machine.load()
    }
}
