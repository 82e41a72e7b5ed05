/*
 * Lists the possible results of a home config attempt.
 */
package tv.garverio.core.engine

enum class HomeOutcome { CONFIRMED, USER_SAID_NO, TIMED_OUT, VERIFY_FAILED, WRONG_FOCUS, CONNECTION_LOST }
