package tv.garverio.core.store

import tv.garverio.core.model.TvId

/**
 * A pass carries the tvId it was minted for, records how it was satisfied, and when it was
 * issued and expires.
 */
class GatePass @GateIssuer constructor(
    val tvId: TvId,
    val method: GateMethod,
    val issuedAtMs: Long,
    val expiresAtMs: Long,
)
