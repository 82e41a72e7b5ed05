package tv.garverio.core.flows

import kotlinx.coroutines.flow.FlowCollector

import tv.garverio.core.discovery.DiscoveryEvent

/**
 * Forwards every collected discovery event into the machine.
 */
internal class DiscoveryCollector(private val machine: SetupMachine) : FlowCollector<DiscoveryEvent> {
    /**
     * Nothing is filtered here: every event reaches the machine, in the order emitted.
     */
    override suspend fun emit(value: DiscoveryEvent) = machine.onDiscovery(value)
}
