package tv.garverio.core.engine

import tv.garverio.core.model.Prior
import tv.garverio.core.ops.RenderRefused

private suspend fun DefaultEngine.undoRunSteps(run: DefaultEngine.Run, tvId: String) {
    // Close any open section first.
    run.plan.sections.firstOrNull { it.name in run.openSections }?.let { section ->
        if (!rollbackSection(run, section, HomeOutcome.CONNECTION_LOST)) return
    }
    run.undoing = true
    flow(tvId).value = RunState.RollingBack(run.plan, run.at)
    journal.append(JournalRecord.Rollback(run.plan.id, run.at, null))
    // One at a time, newest first; a failed step does not stop the rest.
    for (i in run.done.toList().asReversed()) {
        val step = run.plan.steps[i]
        // A step without a recorded prior is inverted against an empty Prior().
        val prior = step.prior ?: Prior()
        // Steps with no inverse or a refused render are skipped and stay in done.
        val inverse = renderer.inverse(step.op, prior) ?: continue
        val rendered = try {
            renderer.render(inverse)
        } catch (refused: RenderRefused) {
            continue
        }
        flow(tvId).value = RunState.RollingBack(run.plan, i)
        val outcome = perform(run, i, inverse, rendered, null)
        // A lost connection stops the undo; unreached steps stay done.
        if (outcome is DefaultEngine.Outcome.Lost) {
            pause(run, PauseReason.CONNECTION_LOST, outcome.error)
            return
        }
        // Only Ok removes a step from done; other outcomes leave it there.
        if (outcome == DefaultEngine.Outcome.Ok) {
            run.done.remove(i)
            run.states[i] = NarrationState.UPCOMING
        }
    }
    end(run, RunStatus.ROLLED_BACK, run.home)
}
