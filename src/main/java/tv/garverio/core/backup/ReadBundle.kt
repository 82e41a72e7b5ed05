package tv.garverio.core.backup

import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.TvId

/** What [RestoreBundleReader.read] hands back once everything in the zip checks out. */
class ReadBundle(
    val tvId: TvId,
    /** Blank when the manifest has no model. */
    val model: String,
    /** The tool version that wrote it. */
    val appVersion: String,
    val createdAtMs: Long,
    val baseline: Snapshot,
    val changes: List<ChangeRecord>,
    /** Raw bytes of every archived entry, keyed by its zip path. */
    val entries: Map<String, ByteArray>,
)
