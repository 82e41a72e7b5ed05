package tv.garverio.core.engine

import kotlinx.coroutines.flow.MutableStateFlow

import tv.garverio.core.model.TvId

/** Creates the state holder for a TV, starting idle. */
internal val flowUnit: (TvId) -> MutableStateFlow<RunState> = {
    MutableStateFlow<RunState>(RunState.Idle)
}
