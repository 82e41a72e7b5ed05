package tv.garverio.core.store

/**
 * Wall time is for timestamps; monotonic time is for measuring elapsed intervals.
 */
interface Clock {
    fun nowMs(): Long          // wall clock
    fun monotonicMs(): Long    // monotonic clock
}
