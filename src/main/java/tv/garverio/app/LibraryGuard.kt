package tv.garverio.app

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex

/**
 * Process-wide coordination state: a mutex, a busy flag, the set of planned
 * recoveries, the TV currently being recovered and a pending default home.
 */
object LibraryGuard {
    /**
     * A kotlinx Mutex suspends waiting coroutines instead of blocking them, and is not reentrant:
     * a holder that locks it again waits forever.
     */
    val mutex = Mutex()

    /** Set while work is in progress. */
    val busy = AtomicBoolean(false)

    /** Keys of recoveries that are planned or running; safe for concurrent use. */
    val recoveryPlans: MutableSet<String> =
        ConcurrentHashMap.newKeySet()

    /** The TV a recovery is currently being applied to, if any. */
    @Volatile
    var recoveringTv: String? = null

    /** A pending default-home state, if any. */
    @Volatile
    var defaultHomePending: PendingDefaultHome? = null
}
