/*
 * Opens ADB sessions to TVs and keeps one live session per TV id, exposing every known TV's
 * connection state as a single map in a StateFlow. Each open runs on the scope's dispatcher under
 * one mutex, so attempts never overlap. An open goes through socket connect, then TLS, handshake
 * and auth, then a shell_v2 check and an identity read. A new link to a TV that already has a live
 * session is handed to that session instead of creating another. Sessions report back through
 * publish and remove, and both write the shared state map.
 */
package tv.garverio.adb.session

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import tv.garverio.adb.wire.AdbConnection
import tv.garverio.adb.wire.AdbSigner
import tv.garverio.adb.wire.SocketFactory
import tv.garverio.adb.wire.TlsUpgrader
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException
import tv.garverio.core.model.ConnectionState
import tv.garverio.core.model.Endpoint
import tv.garverio.core.model.TvId
import tv.garverio.core.session.OpenResult
import tv.garverio.core.session.SessionManager
import tv.garverio.core.session.TvSession
import tv.garverio.core.store.Clock

/** [SessionManager] over the ADB transport. */
public class AdbSessionManager(
    private val socketFactory: SocketFactory,
    private val signer: AdbSigner,
    private val tls: TlsUpgrader? = null,
    internal val clock: Clock = SystemClock,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val blobIo: CoroutineContext = Dispatchers.IO,
) : SessionManager {

    /**
     * Keyed by the TV id from the identity read; lookups skip sessions that are closed for good.
     */
    private val sessions = ConcurrentHashMap<TvId, AdbTvSession>()
    /**
     * Each change replaces the whole map, so collectors always see a complete snapshot; a TV is
     * absent until its first publish.
     */
    private val mutableStates = MutableStateFlow<Map<TvId, ConnectionState>>(emptyMap())
    override val states: StateFlow<Map<TvId, ConnectionState>> = mutableStates.asStateFlow()

    /** Serialises opens so only one connection attempt runs at a time. */
    private val openMutex = Mutex()

    /**
     * Dispatcher taken from [scope] at construction, falling back to [Dispatchers.Default];
     * every open runs on it.
     */
    private val dispatcher: CoroutineContext = scope.coroutineContext[ContinuationInterceptor] ?: Dispatchers.Default

    /**
     * The compare-and-set loop in update keeps publishes from different sessions from dropping
     * each other's entries.
     */
    private fun publish(tvId: TvId, state: ConnectionState) {
        mutableStates.update { it + (tvId to state) }
    }

    /**
     * The two-argument remove drops the entry only if it still maps to this exact session, so a
     * stale session cannot evict a newer one for the same id; the state entry is removed either
     * way.
     */
    internal fun remove(session: AdbTvSession) {
        sessions.remove(session.tvId, session)
        mutableStates.update { it - session.tvId }
    }

    override suspend fun open(
        endpoint: Endpoint,
        expected: TvId?,
        onAwaitingAllow: suspend (String) -> Unit,
    ): OpenResult = withContext(dispatcher) { openOnDispatcher(endpoint, expected, onAwaitingAllow) }

    private suspend fun openOnDispatcher(
        endpoint: Endpoint,
        expected: TvId?,
        onAwaitingAllow: suspend (String) -> Unit,
    ): OpenResult = openMutex.withLock {
        // A TV that is already connected is handed back as it is.
        if (expected != null) {
            val existing = sessions[expected]
            // Only a Connected session that is not closed for good is reused; any other state goes
            // through a fresh attempt.
            if (existing?.isClosedForGood() == false && existing.state.value is ConnectionState.Connected) {
                return@withLock OpenResult.Ok(existing)
            }
            publish(expected, ConnectionState.Connecting(endpoint, 1))
        }

        // Stage 1: transport.
        val socket = try {
            socketFactory.connect(endpoint, 3_000L)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the generic catch so it is never turned into a
            // Failed result.
            throw cancelled
        } catch (e: Exception) {
            // Without an expected id, a failure is only returned and nothing is published.
            return@withLock failed(expected, classifyConnectFailure(e))
        }

        // Stages 2-3: TLS (if the device wants it) then CNXN + auth. The forwarding callback
        // publishes AwaitingAllow while the user is prompted.
        val conn = try {
            // The callback publishes AwaitingAllow with the current time before forwarding the
            // fingerprint to the caller.
            AdbConnection.open(socket, signer, tls, { fingerprint ->
                if (expected != null) {
                    publish(expected, ConnectionState.AwaitingAllow(clock.nowMs(), fingerprint))
                }
                onAwaitingAllow(fingerprint)
            }, 120_000L)
        } catch (e: AdbException) {
            // No connection exists yet, so there is nothing to close here.
            return@withLock failed(expected, e.error)
        }

        try {
            if (!conn.features.contains("shell_v2")) {
                conn.close()
                return@withLock failed(expected, AdbError.Transport.NoShellV2)
            }

            // Stage 4: identity.
            val identity = Identity.read(conn, clock)
            // The device answering at this endpoint must be the TV the caller asked for; WrongTv
            // is published under the expected id.
            if (expected != null && identity.tvId != expected) {
                conn.close()
                return@withLock failed(expected, AdbError.Policy.WrongTv(expected, identity.tvId))
            }

            // A live session that is not Connected, for example one that is reconnecting, takes
            // over the new link.
            val existing = sessions[identity.tvId]?.takeIf { !it.isClosedForGood() }
            if (existing != null) {
                // A second link to a known TV is adopted by its existing session.
                existing.adopt(conn, endpoint)
                return@withLock OpenResult.Ok(existing)
            }

            // The Link carries what the session needs to dial again, and publish and remove let it
            // report its own state changes.
            val session = AdbTvSession(
                identity,
                endpoint,
                conn,
                Link(socketFactory, signer, tls, onAwaitingAllow),
                clock,
                scope,
                ::publish,
                ::remove,
                blobIo,
            )
            // Registration happens while the mutex is held, so the next open for this TV finds the
            // session.
            sessions[identity.tvId] = session
            publish(identity.tvId, session.state.value)
            return@withLock OpenResult.Ok(session)
        } catch (e: AdbException) {
            // Any AdbException after the handshake, including one from the identity read or adopt,
            // closes the connection first.
            conn.close()
            return@withLock failed(expected, e.error)
        } catch (cancelled: CancellationException) {
            // Cancellation closes the connection before propagating.
            conn.close()
            throw cancelled
        }
    }

    /**
     * Without an expected id there is no key to publish under, so the state map is left unchanged.
     */
    private fun failed(expected: TvId?, error: AdbError): OpenResult {
        if (expected != null) publish(expected, ConnectionState.Failed(error))
        return OpenResult.Failed(error)
    }

    override fun existing(tvId: TvId): TvSession? = sessions[tvId]?.takeIf { !it.isClosedForGood() }

    override suspend fun closeAll() {
        // Sessions are closed from a copied list; afterwards the map is cleared and the states are
        // reset to empty, whatever the closes published.
        sessions.values.toList().forEach { it.close() }
        sessions.clear()
        mutableStates.value = emptyMap()
    }
}
