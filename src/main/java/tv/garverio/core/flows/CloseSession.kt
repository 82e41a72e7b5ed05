package tv.garverio.core.flows

import java.util.concurrent.CancellationException

import tv.garverio.core.session.TvSession

/** Close a session, swallowing only non-cancellation failures. */
internal suspend fun closeSession(session: TvSession) {
    // On the JVM, coroutine cancellation uses this exception type, so it is rethrown first.
    try {
        session.close()
    } catch (c: CancellationException) {
        throw c // structured concurrency: cancellation must propagate
    } catch (_: Throwable) {
        // Swallow non-cancellation errors while closing.
    }
}
