package tv.garverio.core.spec

import kotlinx.serialization.Serializable

/**
 * Decoded form of profile-meta.json: schema version, optional upstream commit
 * and the per-folder metadata keyed by upstream folder name.
 */
@Serializable
data class ProfileMetaFile(
    val schema: Int,
    val upstreamCommit: String? = null,
    val profiles: Map<String, FolderMeta>,
)
