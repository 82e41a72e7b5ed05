package tv.garverio.core.flows

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tv.garverio.core.discovery.Discovery
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.ConnectionState
import tv.garverio.core.model.DebugState
import tv.garverio.core.model.Endpoint
import tv.garverio.core.model.Tv
import tv.garverio.core.model.TvId
import tv.garverio.core.session.OpenResult
import tv.garverio.core.session.SessionHold
import tv.garverio.core.session.SessionManager
import tv.garverio.core.session.TvSession
import tv.garverio.core.store.Clock
import tv.garverio.core.store.TvRepository

/** Regole:
 *  - [cancelWaiting] (manuale) termina l’attesa al prossimo giro di polling.
 *  - Il timeout passivo (giveUpMs) viene controllato solo tra un giro e l’altro:
 *    mentre una sessione è in apertura (conferma sul TV pendente) NON scade da sola.
 *  - In uscita dall’attesa (esito, errore o annullamento) reach torna Idle. */
class TvAccess(
    private val sessions: SessionManager,
    private val discovery: Discovery,
    private val tvs: TvRepository,
    private val clock: Clock,
    private val pollMs: Long = 2_000,
    private val giveUpMs: Long = 10 * 60_000,
) {
    private val _reach = MutableStateFlow<Reach>(Reach.Idle)
    val reach: StateFlow<Reach> = _reach.asStateFlow()

    private val cancelGen = MutableStateFlow(0L)
    fun cancelWaiting() { cancelGen.value = cancelGen.value + 1 }

    // Sessioni custodite con un hold finché non vengono rilasciate.
    private val held = HashMap<TvId, Pair<TvSession, SessionHold>>()
    fun keep(session: TvSession) {
        synchronized(held) {
            // The same instance is already kept, so no second hold is taken; otherwise put returns
            // the replaced pair, whose hold is closed outside the lock.
            if (held[session.tvId]?.first === session) return
            held.put(session.tvId, session to session.hold())
        }?.second?.close() // chiude l’hold della sessione sostituita, se c’era
    }

    /** Rilascia la sessione custodita per il tvId, se presente, chiudendone l’hold. */
    fun release(tvId: TvId) {
        synchronized(held) { held.remove(tvId) }?.second?.close()
    }

    /** True se una sessione è custodita per il tvId. */
    fun holding(tvId: TvId): Boolean = synchronized(held) { held.containsKey(tvId) }

    // Istantaneo, no probe di rete: solo una sessione esistente in stato Connected.
    fun live(tvId: TvId): TvSession? =
        sessions.existing(tvId)?.takeIf { it.state.value is ConnectionState.Connected }

    suspend fun session(tvId: TvId): AccessResult {
        live(tvId)?.let { return AccessResult.Ok(it) }
        val tv = tvs.tvs.value.find { it.id == tvId } ?: return AccessResult.Unknown
        // Only a cancelWaiting call made after this point ends this wait; earlier bumps are
        // ignored because the generation is captured here.
        val gen = cancelGen.value
        val ends = tv.endpoints.filterIsInstance<Endpoint.PlainTcp>()
        var waitedMs = 0L
        try {
            while (true) {
                if (cancelGen.value != gen) return AccessResult.Cancelled
                val net = discovery.network().value
                val onWifi = net.onWifi
                // A subnet unknown on either side counts as a match, so a missing record never
                // blocks the attempt.
                val sameNet = tv.lastSubnet == null || net.subnet == null || net.subnet == tv.lastSubnet
                if (onWifi && sameNet) {
                    // Endpoints are probed in stored order and the first host that answers is
                    // used.
                    val end = ends.firstOrNull { discovery.probe5555(it.host) }
                    if (end != null) {
                        _reach.value = Reach.Connecting(tvId, tv.nickname)
                        when (val open = sessions.open(end, tvId) {
                            _reach.value = Reach.AwaitingAllow(tvId, tv.nickname, it)
                        }) {
                            is OpenResult.Ok -> {
                                // The TV is re-read because the stored record may change while the
                                // open waits for confirmation; if it is gone, the snapshot is
                                // written back.
                                val cur = current(tvId, tv)
                                // A null current subnet keeps the previous one.
                                tvs.upsert(cur.copy(
                                    lastSubnet = net.subnet ?: tv.lastSubnet,
                                    lastSeenAt = clock.nowMs(),
                                    debugging = DebugState.ON, // connessione reale → debug ON confermato
                                ))
                                return AccessResult.Ok(open.session)
                            }
                            is OpenResult.Failed -> when (open.error) {
                                is AdbError.Policy.WrongTv,
                                AdbError.Transport.NoShellV2,
                                AdbError.Auth.Denied -> return AccessResult.Failed(open.error)
                                else -> {}
                            }
                        }
                    }
                    // Also reached when the open fails with an error other than WrongTv, NoShellV2
                    // or Denied, so those are retried next round.
                    _reach.value = Reach.NeedsDebugging(tvId, tv.nickname)
                } else _reach.value = Reach.WrongNetwork(tvId, tv.nickname)
                // Cap controllato solo tra un giro e l’altro, mai durante l’apertura della sessione.
                if (waitedMs >= giveUpMs) return AccessResult.Cancelled
                // Only delays are counted, not probe or open time. With the defaults (2,000 and
                // 600,000 ms) the wait stops after 300 delays, so real time can exceed giveUpMs.
                delay(pollMs); waitedMs += pollMs
            }
        } finally {
            // Also runs when the calling coroutine is cancelled.
            _reach.value = Reach.Idle
        }
    }

    private fun current(tvId: TvId, fallback: Tv): Tv =
        tvs.tvs.value.find { it.id == tvId } ?: fallback
}
