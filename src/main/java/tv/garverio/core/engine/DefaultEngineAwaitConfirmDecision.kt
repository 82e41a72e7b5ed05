package tv.garverio.core.engine

/** Waits for the next decision sent on the run's channel. */
internal suspend fun awaitConfirmDecision(run: DefaultEngine.Run): Boolean {
    // Suspends until a decision arrives; receive throws if the channel is closed.
    return run.decisions.receive()
}
