package tv.garverio.core.engine

import tv.garverio.core.model.AdbError
import tv.garverio.core.model.ConnectionState
import tv.garverio.core.ops.VerifyResult
import tv.garverio.core.planner.Plan

/** Closes any open section, settles the in-doubt step if there is one, then pauses. */
private suspend fun DefaultEngine.checkSafety(run: DefaultEngine.Run, inDoubt: Int?, plan: Plan) {
    // Without a connection nothing can be rolled back or probed, so the run only pauses.
    if (run.session.state.value !is ConnectionState.Connected) {
        pause(run, PauseReason.CONNECTION_LOST, AdbError.Transport.Closed)
        return
    }
    run.hold = run.session.hold()
    // A known in-doubt step overrides the earlier pause reason; with neither, IN_DOUBT is used.
    var reason = if (inDoubt != null) PauseReason.IN_DOUBT else run.lastPause ?: PauseReason.IN_DOUBT
    // Next step after the highest done one, e.g. done {0, 1, 4} gives 5; empty gives 0.
    run.at = inDoubt ?: ((run.done.maxOrNull() ?: -1) + 1)

    // Never leave an open section behind.
    plan.sections.firstOrNull { it.name in run.openSections }?.let { section ->
        flow(plan.tvId).value = RunState.RollingBack(plan, section.from)
        // A failed rollback returns here, skipping the pause below.
        if (!rollbackSection(run, section, HomeOutcome.CONNECTION_LOST)) return
        reason = PauseReason.CONNECTION_LOST
    }

    var at = run.done.maxOrNull()?.plus(1) ?: 0
    if (inDoubt == null) {
        run.at = at
        pause(run, reason, null)
        return
    }

    // Ask the device what happened to the one step whose fate we do not know.
    val step = plan.steps[inDoubt]
    flow(plan.tvId).value = RunState.InDoubt(plan, inDoubt)
    // A step with no verify probe is treated as unverified.
    val verified = step.rendered.receipt?.let { probe ->
        val session = run.session
        val out = read(session, renderer.render(probe))
        renderer.check(step.op, out, step.prior) == VerifyResult.Ok &&
            installedApkCheck(session, step.op) == DefaultEngine.Outcome.Ok
    } ?: false
    if (!verified) {
        // Unverified: the run resumes at the in-doubt step itself.
        at = inDoubt
        run.at = at
        pause(run, reason, null)
        return
    }
    // Journaled as done only after the device confirmed it.
    journal.append(JournalRecord.Done(plan.id, inDoubt, 0, true, 0L, true, null))
    run.done.add(inDoubt)
    run.states[inDoubt] = NarrationState.DONE
    at = inDoubt + 1
    run.at = at
    pause(run, reason, null)
}
