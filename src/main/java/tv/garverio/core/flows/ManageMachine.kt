/*
 * Drives the Manage TV screen as a state machine. A collector started in init combines the TV list
 * with live session states, builds one card per TV and sends the cards back as Loaded events.
 * reduce folds Loaded, selection, thumbnail and reconnect events into ManageState, and handle then
 * reacts using the reduced state: it launches screenshot captures, runs a reconnect attempt or
 * emits navigation effects. Each rebuilt card copies its thumbnail from the current state, so a
 * screenshot survives list refreshes until a newer one replaces it.
 */
package tv.garverio.core.flows

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import tv.garverio.core.engine.RunState
import tv.garverio.core.model.DebugState
import tv.garverio.core.model.TvId

/**
 * The Manage TV screen flow. Lists the added TVs as cards and tracks the selected one;
 * reconnect refreshes its thumbnail, clean-again opens the Setup wizard for it.
 */
class ManageMachine internal constructor(
    internal val d: ManageDeps,
    scope: CoroutineScope,
    selected: TvId? = null,
) : Machine<ManageState, ManageIntent, ManageEffect>(
    ManageState(selected = selected, addOns = d.store.addOns),
    scope,
) {

    /** Whether the engine is currently busy with this TV. */
    fun running(tvId: TvId): Boolean = d.engine.runState(tvId).value.let {
        // The run state is read once here, not observed, so a later change does not update the
        // result.
        it !is RunState.Idle && it !is RunState.Finished
    }

    /** Cards rebuilt from the TV list and the live connection states. */
    internal data class Loaded(val cards: List<TvCard>)

    /** A screenshot came back for a card's thumbnail. */
    private data class Thumb(val tvId: TvId, val png: ByteArray?)

    /** Reconnect attempt started. */
    private data object Reconnecting

    /** Reconnect attempt finished. */
    private data class Reconnected(val ok: Boolean)

    init {
        scope.launch {
            // An emission from either flow rebuilds every card, ordered newest lastSeenAt first.
            combine(d.tvs.tvs, d.sessions.states) { tvs, live -> tvs to live }
                .collect { (tvs, live) ->
                    val cards = tvs.sortedByDescending { it.lastSeenAt }.map { tv ->
                        val run = d.engine.runState(tv.id).value
                        // The same count sets the switched-off flag (any value above zero) and is
                        // also shown on the card as a number.
                        val switchedOff = d.ledger.switchedOffByUs(tv.id).size
                        val home = d.homePrefs.load(tv.id)
                        val latest = d.snapshots.latest(tv.id)
                        // The last two flags are raised only once a snapshot exists: one when no
                        // profile is set, the other when no launcher is set and the snapshot's
                        // packages lack Launcher.pkg.
                        TvCard(
                            tv.id,
                            tv.nickname,
                            tv.room,
                            switchedOff > 0,
                            tv.lastSeenAt,
                            tv.level,
                            // Only count a connection state while a live session exists.
                            chipFor(
                                live[tv.id]?.takeIf { d.access.live(tv.id) != null },
                                run,
                                tv.debugging,
                            ),
                            state.value.cards.firstOrNull { it.id == tv.id }?.thumbnail,
                            switchedOff,
                            home?.dock?.map { d.nameOf(it) } ?: emptyList(),
                            latest?.takenAtMs,
                            tv.debugging,
                            tv.profileId == null && latest != null,
                            tv.launcher == null && latest != null &&
                                !latest.packages.containsKey(Launcher.pkg),
                        )
                    }
                    // Cards go through send like every other event, and reduce is where they are
                    // applied.
                    send(Loaded(cards))
                }
        }
        /**
         * This first capture returns without effect when nothing is selected yet or the TV has no
         * live session.
         */
        scope.launch { thumbnail() }
    }

    /** Whether the card of [id] has debugging on but its TV is offline; false when there is no such card. */
    private fun offline(cards: List<TvCard>, id: TvId?): Boolean {
        // A null id matches no card, so it yields false.
        val card = cards.firstOrNull { it.id == id }
        return card != null && card.debugging == DebugState.ON && card.chip == ChipState.OFFLINE
    }

    override fun reduce(state: ManageState, event: Any): ManageState = when (event) {
        is Loaded -> {
            // A selection still in the list is kept, otherwise the first card is chosen. For
            // example, if the selected TV is removed and the list becomes [B, C], B is selected;
            // an empty list gives null.
            val sel = state.selected?.takeIf { id -> event.cards.any { it.id == id } }
                ?: event.cards.firstOrNull()?.id
            state.copy(
                cards = event.cards,
                selected = sel,
                offline = offline(event.cards, sel),
                loading = false,
            )
        }
        is ManageIntent.Select -> state.copy(
            selected = event.tvId,
            offline = offline(state.cards, event.tvId),
        )
        is Thumb -> state.copy(
            cards = state.cards.map { if (it.id == event.tvId && event.png != null) it.copy(thumbnail = event.png) else it },
        )
        // Reconnected clears offline only on success; a failed attempt leaves it as it was.
        Reconnecting -> state.copy(reconnecting = true)
        is Reconnected -> state.copy(reconnecting = false, offline = !event.ok && state.offline)
        else -> state
    }

    override fun handle(event: Any, before: ManageState, after: ManageState) {
        val tvId = after.current?.id
        when (event) {
            is ManageIntent.Select -> scope.launch { thumbnail() }
            ManageIntent.RefreshThumbnail -> scope.launch { thumbnail() }

            ManageIntent.Reconnect -> {
                // Reconnect does not change reconnecting in reduce, so a true value here means an
                // earlier attempt is still running, and the new one is dropped.
                if (tvId == null || after.reconnecting) return
                scope.launch {
                    send(Reconnecting)
                    val ok = d.access.session(tvId) is AccessResult.Ok
                    send(Reconnected(ok))
                    // After a successful reconnect, a fresh screenshot replaces the stale
                    // thumbnail.
                    if (ok) thumbnail()
                }
            }

            is ManageIntent.Open -> {
                // Modules opens only while add-ons are on; the route is the section key, a slash,
                // then the TV id, for example key "k" and id "7" give "k/7".
                if (event.section == ManageSection.MODULES && !d.store.addOns) return
                if (tvId != null) effect(ManageEffect.Navigate(event.section.key + "/" + tvId.value))
            }

            ManageIntent.SetUpAnother -> effect(ManageEffect.Navigate("setup"))
            ManageIntent.CleanAgain -> if (tvId != null) effect(ManageEffect.Navigate("setup/${tvId.value}"))
            ManageIntent.AppSettings -> effect(ManageEffect.Navigate("appsettings"))
            ManageIntent.HelpAddTv -> if (tvId != null) effect(ManageEffect.Navigate("report/tv/${tvId.value}"))
        }
    }

    private suspend fun thumbnail() {
        // The TV is taken from current first, then from selected.
        val tvId = state.value.current?.id ?: state.value.selected ?: return
        val session = d.access.live(tvId) ?: return
        // Cancellation is rethrown so the coroutine still stops; any other failure, like a null
        // screenshot, ends the call without sending a Thumb.
        val png = try {
            d.prober.screenshot(session)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            null
        } ?: return
        send(Thumb(tvId, png))
    }
}
