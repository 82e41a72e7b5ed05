package tv.garverio.core.session

/** Retry policy class. */
enum class RetryClass { IDEMPOTENT_READ, IDEMPOTENT_WRITE, NEVER }
