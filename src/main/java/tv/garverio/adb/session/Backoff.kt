package tv.garverio.adb.session

import kotlin.random.Random

/**
 * Retry backoff: exponential (500 ms base, ×2 per attempt) capped at 8 s,
 * with "full jitter" — a uniform draw in [0, cap].
 */
object Backoff {
    fun delayMs(attempt: Int, random: Random = Random): Long {
        // Attempt 1 gives 500, 2 gives 1000, 5 and later give 8000.
        val cap = minOf(8_000L, 500L shl (attempt - 1).coerceIn(0, 20))
        // cap + 1 keeps the cap itself a possible delay.
        return random.nextLong(cap + 1)
    }
}
