package tv.garverio.app

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.ConnectionState
import tv.garverio.core.model.RemotePath
import tv.garverio.core.model.ShellLine
import tv.garverio.core.model.TvId
import tv.garverio.core.session.BootOutcome
import tv.garverio.core.session.ExecResult
import tv.garverio.core.session.ExecSpec
import tv.garverio.core.session.InstallOutcome
import tv.garverio.core.session.PushResult
import tv.garverio.core.session.SessionHold
import tv.garverio.core.session.SessionManager
import tv.garverio.core.session.TvIdentity
import tv.garverio.core.session.TvSession

/**
 * A [TvSession] that forwards every call to the session the [SessionManager]
 * currently holds for this TV, falling back to the session it was created with
 * when the registry has none.
 */
class CurrentSession(
    private val sessions: SessionManager,
    private val initial: TvSession,
) : TvSession {

    /**
     * Captured once from initial and used as the registry key, so it never changes even when the
     * current session does.
     */
    override val tvId: TvId = initial.tvId

    /** The registry's session for this TV right now, or [initial] if there is none. */
    fun current(): TvSession = sessions.existing(tvId) ?: initial

    override val identity: TvIdentity
        get() = current().identity

    // Follows the state of whichever session is current rather than that of `initial`.
    override val state: StateFlow<ConnectionState> = FollowedState()

    /**
     * Each call resolves the session again, so two consecutive calls may reach different sessions.
     */
    override suspend fun exec(line: ShellLine, spec: ExecSpec): ExecResult =
        current().exec(line, spec)

    /**
     * The session is chosen when lines() is called, not when the flow is collected.
     */
    override fun lines(line: ShellLine, spec: ExecSpec): Flow<String> = current().lines(line, spec)

    override suspend fun push(
        src: BlobRef,
        dest: RemotePath,
        onProgress: (Long) -> Unit,
    ): PushResult = current().push(src, dest, onProgress)

    override suspend fun pull(src: RemotePath, maxBytes: Long): ByteArray =
        current().pull(src, maxBytes)

    override suspend fun installStream(
        apk: BlobRef,
        size: Long,
        onProgress: (Long) -> Unit,
    ): InstallOutcome = current().installStream(apk, size, onProgress)

    override suspend fun reboot() = current().reboot()

    override suspend fun awaitBoot(timeoutMs: Long): BootOutcome = current().awaitBoot(timeoutMs)

    override fun hold(): SessionHold = current().hold()

    /**
     * This closes whichever session is current, which need not be initial.
     */
    override suspend fun close() = current().close()

    private inner class FollowedState : StateFlow<ConnectionState> {

        override val value: ConnectionState
            get() = current().state.value

        // Always exactly one element, the live value, which matches the StateFlow contract.
        override val replayCache: List<ConnectionState>
            get() = listOf(value)

        override suspend fun collect(collector: FlowCollector<ConnectionState>): Nothing {
            // sessions.states serves only as a trigger to re-resolve current(). transformLatest
            // cancels collecting the old session's state when a new one appears. The final
            // distinctUntilChanged keeps a switch between sessions in the same state from emitting
            // that state twice.
            sessions.states
                .map { current() }
                // Compare by instance: only a change of session switches the source.
                .distinctUntilChanged { previous, next -> previous === next }
                .transformLatest { emitAll(it.state) }
                .distinctUntilChanged()
                .collect(collector)
            // A StateFlow collection never completes on its own.
            awaitCancellation()
        }
    }
}
