/*
 * Keeps at most one paused run awaiting an answer, exposed read-only through current. show
 * replaces any held entry; update and clear act only for a matching TV.
 */
package tv.garverio.core.flows

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import tv.garverio.core.engine.RunState
import tv.garverio.core.model.Tv
import tv.garverio.core.model.TvId

/** Holds the one open write (or none) currently awaiting an answer. */
class OpenWrites {
    private val state: MutableStateFlow<OpenWrite?> = MutableStateFlow(null)
    val current: StateFlow<OpenWrite?> = state.asStateFlow()

    fun show(tv: Tv, paused: RunState.Paused) {
        state.value = OpenWrite(tv.id, tv.nickname, paused.plan.id, paused.plan.kind, paused.reason)
    }

    fun update(tvId: TvId, change: (OpenWrite) -> OpenWrite) {
        // A held entry for another TV, or none, leaves state unchanged, and change is not called.
        state.value?.takeIf { it.tvId == tvId }?.let { state.value = change(it) }
    }

    fun dismiss() {
        state.value = null
    }

    fun clear(tvId: TvId) {
        if (state.value?.tvId == tvId) state.value = null
    }
}
