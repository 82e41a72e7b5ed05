/*
 * Gives the state of each NarrationLine: upcoming, doing, done, skipped or failed.
 */
package tv.garverio.core.engine

enum class NarrationState { DOING, DONE, UPCOMING, SKIPPED, FAILED }
