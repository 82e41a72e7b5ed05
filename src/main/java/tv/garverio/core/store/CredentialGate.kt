package tv.garverio.core.store

import tv.garverio.core.model.TvId

/** The credential gate. */
interface CredentialGate {
    /** One prompt per call; the resulting pass is scoped to [tvId]. */
    suspend fun confirm(tvId: TvId, title: String, subtitle: String): GateResult
}
