package tv.garverio.core.ops

/** What the engine does when an op fails. */
enum class FailurePolicy {
  STOP_AND_ROLLBACK,

  CONTINUE,

  SKIP_IF_REFUSED,
}
