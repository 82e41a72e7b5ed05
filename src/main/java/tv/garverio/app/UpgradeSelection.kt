/*
 * Holds the upgrade plan list, the default plan, and the rule for how long checkout polling
 * continues.
 */
package tv.garverio.app

object UpgradeSelection {
    data class Plan(val id: String, val cents: Int, val recurring: Boolean)
    const val DEFAULT = "yearly"
    const val PAYMENT_WAIT_MILLIS = 10 * 60 * 1000L
    val plans = listOf(
        Plan("monthly", 499, true),
        Plan("yearly", 3999, true),
        Plan("lifetime", 5999, false)
    )
    fun select(id: String?) = plans.find { it.id == id }?.id ?: DEFAULT
    /**
     * Polls only within ten minutes after a start time that is not in the future.
     */
    fun shouldPoll(startedAt: Long, now: Long, active: Boolean) =
        !active && startedAt > 0 && now >= startedAt && now - startedAt < PAYMENT_WAIT_MILLIS
}
