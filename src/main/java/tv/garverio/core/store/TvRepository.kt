package tv.garverio.core.store

import kotlinx.coroutines.flow.StateFlow

import tv.garverio.core.model.Tv
import tv.garverio.core.model.TvId

// The registry of this device's TVs.
interface TvRepository {
    /** The complete registry. */
    val tvs: StateFlow<List<Tv>>

    /**
     * Mutations suspend; read the registry through tvs, which always holds a current value.
     */
    suspend fun upsert(tv: Tv)
    suspend fun forget(tvId: TvId)
}
