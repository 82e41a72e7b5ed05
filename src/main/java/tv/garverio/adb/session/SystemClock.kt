package tv.garverio.adb.session

import tv.garverio.core.store.Clock

/** The system's wall and monotonic clocks. */
object SystemClock : Clock {
    override fun nowMs(): Long = System.currentTimeMillis()

    override fun monotonicMs(): Long = System.nanoTime() / 1_000_000
}
