package tv.garverio.core.store

/**
 * The injectable seam behind the run's two ids.
 */
interface IdGen {
    /** The run token. */
    fun runToken(): String
    /** The plan id. */
    fun planId(): String
}
