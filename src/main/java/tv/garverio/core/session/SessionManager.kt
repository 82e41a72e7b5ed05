package tv.garverio.core.session

import kotlinx.coroutines.flow.StateFlow
import tv.garverio.core.model.ConnectionState
import tv.garverio.core.model.Endpoint
import tv.garverio.core.model.TvId

/**
 * open gets the expected TvId (null for a TV not met before) and a suspending String callback. states, being a StateFlow, always
 * holds the latest per-TV map.
 */
interface SessionManager {
    /** Open a session to [endpoint]. */
    suspend fun open(
        endpoint: Endpoint,
        expected: TvId?,
        onAwaitingAllow: suspend (String) -> Unit,
    ): OpenResult

    /** Live session for [tvId] if one exists, else null. */
    fun existing(tvId: TvId): TvSession?

    /** Connection state per tv. */
    val states: StateFlow<Map<TvId, ConnectionState>>

    /** Close every open session. */
    suspend fun closeAll()
}
