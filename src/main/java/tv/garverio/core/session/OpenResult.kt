package tv.garverio.core.session

import tv.garverio.core.model.AdbError

/** Result of opening a session — either a session or a typed failure. */
sealed interface OpenResult {
    data class Ok(val session: TvSession) : OpenResult
    /**
     * A failure carries a typed AdbError instead of a session.
     */
    data class Failed(val error: AdbError) : OpenResult
}
