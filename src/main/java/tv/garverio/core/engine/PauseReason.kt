/*
 * Enumerates five pause causes: user stop, lost connection, failed step, doubt, staleness.
 */
package tv.garverio.core.engine

enum class PauseReason { USER_STOP, CONNECTION_LOST, STEP_FAILED, IN_DOUBT, STALE }
