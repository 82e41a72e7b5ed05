package tv.garverio.core.store

import tv.garverio.core.model.Sha256
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.TvId

/**
 * Snapshot store seam, content-addressed by sha256, with per-TV chains.
 */
interface SnapshotStore {
    /** Persists the snapshot keyed by the sha256 it returns. */
    suspend fun save(snapshot: Snapshot): Sha256

    /** The snapshot of [tvId] stored under [hash]. */
    suspend fun load(tvId: TvId, hash: Sha256): Snapshot?

    /** The newest snapshot for the TV. */
    suspend fun latest(tvId: TvId): Snapshot?

    /** The chain's baseline snapshot. */
    suspend fun baseline(tvId: TvId): Snapshot?

    /** Prunes the TV's snapshots, keeping up to [keep] (default 20). */
    suspend fun prune(tvId: TvId, keep: Int = 20)
}
