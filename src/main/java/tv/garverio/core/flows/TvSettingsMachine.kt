/*
 * Keeps the settings sheet for one TV in sync with the stored TV list: a collector started in init
 * sends private Loaded events, and reduce folds them and intents into state. The handle method
 * runs side work after each reduce, using the state from before the event. Rename and SetLevel
 * reread the current record and write a changed copy through deps.tvs.upsert. Forget checks the
 * engine, passes the gate, then removes the TV's session, documents, ledger, gate and stored
 * record before navigating home.
 */
package tv.garverio.core.flows

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.garverio.core.model.TvId

/**
 * One TV's own settings sheet. The inputs are trimmed and capped inside the machine, and
 * [TvSettingsIntent.Forget] checks the engine before it deletes anything.
 */
class TvSettingsMachine internal constructor(
    private val deps: ManageDeps,
    scope: CoroutineScope,
    private val tvId: TvId,
) : Machine<TvSettingsState, TvSettingsIntent, ManageEffect>(
    TvSettingsState(), scope,
) {

    /**
     * Internal events that reach reduce alongside the intents.
     */
    private data class Loaded(val s: TvSettingsState)
    private data class Forgetting(val on: Boolean)

    /**
     * Stops a second forget from starting while one is still running; handle's finally clears it
     * even if forget throws or is cancelled.
     */
    private val forgetRunning = AtomicBoolean(false)

    init {
        // Mirror the stored record of this TV into the sheet.
        scope.launch {
            deps.tvs.tvs.collect { all ->
                all.find { it.id == tvId }?.let { tv ->
                    send(Loaded(TvSettingsState(
                        name = tv.nickname,
                        room = tv.room,
                        level = tv.level,
                        address = tv.endpoints.firstOrNull()?.host,
                        lastSeenAtMs = tv.lastSeenAt,
                    )))
                }
            }
        }
    }

    override fun reduce(state: TvSettingsState, event: Any): TvSettingsState = when (event) {
        is Loaded -> event.s.copy(confirmingForget = state.confirmingForget, forgetting = state.forgetting)
        TvSettingsIntent.AskForget -> state.copy(confirmingForget = true)
        TvSettingsIntent.CancelForget -> state.copy(confirmingForget = false)
        is Forgetting -> state.copy(confirmingForget = false, forgetting = event.on)
        else -> state
    }

    override fun handle(event: Any, before: TvSettingsState, after: TvSettingsState) {
        when (event) {
            is TvSettingsIntent.Rename -> scope.launch {
                // Trimmed and capped at 40 characters, so "  Den  " becomes "Den"; a blank name is
                // dropped and nothing is written.
                val nickname = event.name.trim().take(40)
                if (nickname.isEmpty()) return@launch
                deps.tv(tvId)?.let { tv ->
                    val room = event.room?.trim()?.take(40)?.takeIf { it.isNotEmpty() }
                    deps.tvs.upsert(tv.copy(nickname = nickname, room = room))
                }
            }
            is TvSettingsIntent.SetLevel -> scope.launch {
                deps.tv(tvId)?.let { deps.tvs.upsert(it.copy(level = event.level)) }
            }
            // The state flag catches a forget already shown as running, and the atomic flag
            // catches two Forget intents that arrive before Forgetting(true) is reduced.
            TvSettingsIntent.Forget -> if (!before.forgetting && forgetRunning.compareAndSet(false, true)) {
                scope.launch { try { forget() } finally { forgetRunning.set(false) } }
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun forget() {
        val tv = deps.tv(tvId) ?: return
        if (deps.engine.isWorking(tvId)) {
            send(Forgetting(false))
            effect(ManageEffect.Snackbar(SnackKind.RUN_BUSY, tv.nickname, false))
            return
        }
        // A null from the gate ends the forget without deleting anything.
        deps.gate.pass(tvId, tv.nickname) ?: run {
            send(Forgetting(false)); return
        }
        // The engine is checked again because it may have started work while the gate was pending.
        if (deps.engine.isWorking(tvId)) {
            send(Forgetting(false))
            effect(ManageEffect.Snackbar(SnackKind.RUN_BUSY, tv.nickname, false))
            return
        }
        send(Forgetting(true))
        // Ending the session is best effort: a failure there doesn't stop the forget,
        // but cancellation still propagates.
        try {
            deps.sessionEnd.end(tvId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
        }
        try {
            deps.sessions.existing(tvId)?.close()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
        }
        // These four removals are not wrapped in a try, so an exception here skips the final reset
        // and navigation.
        deps.documents.deleteTree("tvs/${tvId.value}")
        deps.ledger.forget(tvId)
        deps.gate.forget(tvId)
        deps.tvs.forget(tvId)
        try {
            // Failures from abandon are ignored, as with the session steps, but cancellation is
            // rethrown.
            deps.engine.abandon(tvId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
        }
        send(Forgetting(false))
        effect(ManageEffect.Navigate("home"))
    }
}
