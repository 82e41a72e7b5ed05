package tv.garverio.core.flows

import kotlinx.coroutines.flow.FlowCollector

import tv.garverio.core.engine.RunState
import tv.garverio.core.model.TvId

/**
 * Collector bridging the engine's [RunState] Flow into the machine.
 * Only forwards events whose plan id matches the one the machine is waiting on.
 */
internal class RunCollector(
    private val machine: SetupMachine,
    private val tvId: TvId,
) : FlowCollector<RunState> {

    override suspend fun emit(value: RunState) {
        val plan = value.planOrNull()
        val id = plan?.id
        // Drops states with no plan, and states from any plan other than currentPlanId, which is
        // read on every emit.
        if (id != null && id == machine.currentPlanId) {
            machine.send(SetupMachine.Ev.Run(tvId = tvId, state = value))
        }
    }
}
