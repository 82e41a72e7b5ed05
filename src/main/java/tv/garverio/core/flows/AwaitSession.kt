package tv.garverio.core.flows

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

import tv.garverio.core.model.ConnectionState
import tv.garverio.core.model.TvId

/**
 * Polls until a session for [tvId] exists, waits for it to connect, then
 * makes it the machine's current session.
 */
internal suspend fun SetupMachine.awaitSession(tvId: TvId): Boolean {
    var live = deps.sessions.existing(tvId)
    // There is no timeout: this loops until a session appears or the coroutine is cancelled.
    while (live == null) {
        delay(deps.pollMs)
        live = deps.sessions.existing(tvId)
    }
    // Waits for Connected and ignores every other state.
    live.state.first { it is ConnectionState.Connected }
    session = live
    return true
}
