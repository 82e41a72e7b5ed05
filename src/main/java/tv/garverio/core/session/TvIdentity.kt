package tv.garverio.core.session

import tv.garverio.core.model.TvId

/**
 * Device identity of a TV.
 */
data class TvIdentity(
    val tvId: TvId,
    val serialLast4: String,
    val device: String,
    val model: String,
    val sdk: Int,
    val adbSecure: Boolean,
    val features: Set<String>,
    val maxPayload: Int,
)
