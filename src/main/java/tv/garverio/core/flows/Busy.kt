package tv.garverio.core.flows

/** A long operation in flight. */
sealed interface Busy {
    /**
     * Unlike Working, this carries no percent or lines.
     */
    data object Connecting : Busy

    data class Working(val percent: Int, val lines: List<String>) : Busy
}
