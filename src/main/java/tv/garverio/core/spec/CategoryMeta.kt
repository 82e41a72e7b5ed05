package tv.garverio.core.spec

import kotlinx.serialization.Serializable

/**
 * Per-category facts a family profile does not carry.
 */
@Serializable
public data class CategoryMeta(
    val category: String,
    val ask: Boolean = false,
)
