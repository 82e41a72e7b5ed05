package tv.garverio.app

/**
 * LAST makes the timeline keep only the newest event, while BASELINE keeps every event.
 */
enum class RestoreMode { LAST, BASELINE }
