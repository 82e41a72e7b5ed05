package tv.garverio.core.engine

/** Terminal status of a run. */
enum class RunStatus { COMPLETED, COMPLETED_WITH_SKIPS, ROLLED_BACK, ABANDONED }
