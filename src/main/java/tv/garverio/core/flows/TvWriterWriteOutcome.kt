package tv.garverio.core.flows

import tv.garverio.core.engine.RunState

private class TvWriterWriteOutcome(private val onBusy: (Busy) -> Unit) : (RunState) -> Unit {
    override fun invoke(s: RunState) {
        // Only Running states report progress; every other state is silently ignored.
        if (s is RunState.Running) onBusy(Busy.Working(s.percent, s.narration.map { it.text }))
    }
}
