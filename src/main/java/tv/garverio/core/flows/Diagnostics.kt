package tv.garverio.core.flows

/** Redacted export with a clear affordance. */
interface Diagnostics {
    suspend fun redactedText(): String
    /**
     * The default does nothing, so implementations with nothing stored need not override it.
     */
    suspend fun clear() { /* default no-op */ }
}
