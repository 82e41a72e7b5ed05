package tv.garverio.core.backup

import java.io.OutputStream

import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.Tv

/** Writes the restore zip. */
interface RestoreBundleWriter {
    /** Streams a restore zip for [baseline] and [changes] to [sink]. */
    suspend fun write(
        tv: Tv,
        baseline: Snapshot,
        changes: List<ChangeRecord>,
        overlay: ByteArray?,
        wallpaper: ByteArray?,
        sink: OutputStream,
    )
}
