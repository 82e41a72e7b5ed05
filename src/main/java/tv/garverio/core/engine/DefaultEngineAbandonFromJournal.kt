package tv.garverio.core.engine

/**
 * Abandon using the journal: takes a hold on the session, rolls back the plan's
 * single section with CONNECTION_LOST and, if that succeeds, ends the run as ABANDONED.
 */
internal suspend fun abandonFromJournal(run: DefaultEngine.Run, engine: DefaultEngine) {
    run.hold = run.session.hold()
    // single() throws when the plan has zero sections or more than one.
    val section = run.plan.sections.single()
    if (engine.rollbackSection(run, section, HomeOutcome.CONNECTION_LOST)) {
        engine.end(run, RunStatus.ABANDONED, run.home)
    }
}
