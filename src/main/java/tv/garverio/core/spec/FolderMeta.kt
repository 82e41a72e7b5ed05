/*
 * Serializable record of one folder's metadata: a required match and platform, plus optional
 * lists, strings and category maps.
 */
package tv.garverio.core.spec

import kotlinx.serialization.Serializable

/**
 * Decoding fails if match or platform is missing; any other omitted field takes its empty or null
 * default.
 */
@Serializable
data class FolderMeta(
    val match: MatchMeta,
    val platform: String,
    val stockLaunchers: List<String> = emptyList(),
    val liveTv: String? = null,
    val setupWraith: String? = null,
    val quirks: List<String> = emptyList(),
    val neverDisable: List<String> = emptyList(),
    val suggestedDock: List<String> = emptyList(),
    val tested: TestedMeta? = null,
    val groups: Map<String, CategoryMeta> = emptyMap(),
    val packages: Map<String, CategoryMeta> = emptyMap(),
)
