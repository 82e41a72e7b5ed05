package tv.garverio.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import tv.garverio.core.engine.Engine
import tv.garverio.core.engine.RunState
import tv.garverio.core.engine.StartResult
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.ConnectionState
import tv.garverio.core.model.Endpoint
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.Plan
import tv.garverio.core.session.OpenResult
import tv.garverio.core.session.SessionManager
import tv.garverio.core.session.TvSession
import tv.garverio.core.store.GatePass
import tv.garverio.core.store.TvRepository

/**
 * Engine wrapper that makes sure the TV's session is open before a run is
 * started, resumed, continued, undone or abandoned. It tries a bounded
 * reopen first and then hands the call to [delegate].
 */
class LiveSessionEngine(
    private val delegate: Engine,
    private val sessions: SessionManager,
    private val tvs: TvRepository,
    private val reopenTimeoutMs: Long = 20_000L,
) : Engine {

    override fun runState(tvId: TvId): StateFlow<RunState> = delegate.runState(tvId)

    override suspend fun start(
        plan: Plan,
        session: TvSession,
        confirmed: Sha256,
        pass: GatePass?,
    ): StartResult {
        ensureConnected(session.tvId)
        // The check runs before wrapping, so the delegate follows whichever session the manager
        // now holds, including one just reopened.
        return delegate.start(plan, follow(session), confirmed, pass)
    }

    override suspend fun resume(tvId: TvId, session: TvSession) {
        ensureConnected(tvId)
        delegate.resume(tvId, follow(session))
    }

    override suspend fun confirmHome(tvId: TvId) {
        delegate.confirmHome(tvId)
    }

    override suspend fun rejectHome(tvId: TvId) {
        delegate.rejectHome(tvId)
    }

    /**
     * Unlike the calls above and below, this passes through without a reopen attempt.
     */
    override suspend fun stop(tvId: TvId) {
        delegate.stop(tvId)
    }

    override suspend fun continueRun(tvId: TvId, pass: GatePass?) {
        ensureConnected(tvId)
        delegate.continueRun(tvId, pass)
    }

    override suspend fun undoRun(tvId: TvId, pass: GatePass?) {
        ensureConnected(tvId)
        delegate.undoRun(tvId, pass)
    }

    override suspend fun abandon(tvId: TvId) {
        ensureConnected(tvId)
        delegate.abandon(tvId)
    }

    /** Wraps the session so the delegate always sees the manager's current one. */
    private fun follow(session: TvSession): TvSession =
        if (session is CurrentSession) session else CurrentSession(sessions, session)

    /**
     * Reopens the TV's session when [needsReopen] says so. Each plain TCP
     * endpoint of the TV is tried in turn, each with [reopenTimeoutMs]; the
     * loop stops at the first successful open or at a final failure.
     * CancellationException is rethrown; any other exception counts as a
     * failed attempt and the next endpoint is tried.
     */
    suspend fun ensureConnected(tvId: TvId) {
        val state = sessions.existing(tvId)?.state?.value
        if (!needsReopen(state)) return
        // An unknown TV gets no reopen attempt. The caller still goes on to the delegate, because
        // this method never reports failure.
        val tv = tvs.tvs.value.firstOrNull { it.id == tvId } ?: return
        // Only plain TCP endpoints are tried. With none, nothing is opened.
        for (endpoint in tv.endpoints.filterIsInstance<Endpoint.PlainTcp>()) {
            val r: OpenResult? = try {
                withTimeoutOrNull(reopenTimeoutMs) {
                    sessions.open(endpoint, tvId) { }
                }
            } catch (e: CancellationException) {
                // Rethrown so the caller's cancellation is not swallowed by the catch-all below. A
                // timeout from withTimeoutOrNull arrives as null, not as this exception.
                throw e
            } catch (e: Exception) {
                null
            }
            if (r is OpenResult.Ok) return
            // A final error ends the loop. Timeouts, thrown errors and non-final failures move on
            // to the next endpoint.
            if (r is OpenResult.Failed && isFinal(r.error)) return
        }
    }

    companion object {

        fun needsReopen(state: ConnectionState?): Boolean = when (state) {
            // No existing session counts as closed, so a reopen is attempted.
            null, ConnectionState.Idle -> true
            is ConnectionState.Failed -> !isFinal(state.error)
            is ConnectionState.Connected,
            is ConnectionState.Connecting,
            is ConnectionState.AwaitingAllow,
            is ConnectionState.Reconnecting,
            is ConnectionState.WaitingForBoot -> false
        }

        /** Failures that end the reopen attempts instead of trying the next endpoint. */
        private fun isFinal(e: AdbError): Boolean =
            e is AdbError.Policy || e is AdbError.Auth ||
                    e == AdbError.Transport.NoShellV2
    }
}
