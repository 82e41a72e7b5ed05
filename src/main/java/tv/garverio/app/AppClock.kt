package tv.garverio.app

import android.os.SystemClock
import tv.garverio.core.store.Clock

/** The device clock: wall time for timestamps, time since boot for elapsed intervals. */
object AppClock : Clock {
    override fun nowMs(): Long = System.currentTimeMillis()

    /** Counts on through deep sleep and never jumps when the user changes the wall clock. */
    override fun monotonicMs(): Long = SystemClock.elapsedRealtime()
}
