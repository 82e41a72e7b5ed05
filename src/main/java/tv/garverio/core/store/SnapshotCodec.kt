package tv.garverio.core.store

import tv.garverio.core.model.Sha256
import tv.garverio.core.model.Snapshot

// Canonical byte form, hash and decoding of snapshots, delegated to SnapshotJson.

object SnapshotCodec {
    fun canonical(snapshot: Snapshot): ByteArray = SnapshotJson.canonical(snapshot)

    /**
     * Computed by SnapshotJson, so changing its canonical form changes every hash returned here.
     */
    fun hash(snapshot: Snapshot): Sha256 = SnapshotJson.hash(snapshot)

    /** Inverse of [canonical]. */
    fun decode(bytes: ByteArray): Snapshot = SnapshotJson.decode(bytes)
}
