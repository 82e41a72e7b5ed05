package tv.garverio.core.session

data class ExecSpec(
    /** Wall-clock ceiling for the whole exec. */
    val timeoutMs: Long = 30_000L,
    /** Idle timeout. */
    val idleTimeoutMs: Long = 10_000L,
    /** Per-stream byte caps. */
    val stdoutCap: Int = 256 * 1024,
    val stderrCap: Int = 16 * 1024,
    val retry: RetryClass = RetryClass.NEVER,
) {
    companion object {
        /**
         * Default allows 30 s in total, 10 s idle, 256 KiB stdout and 16 KiB stderr, and is never
         * retried.
         */
        val Default = ExecSpec()

        /** Generous ceilings for streaming execs, retried as idempotent reads. */
        val Stream = ExecSpec(
            timeoutMs = 120_000L,
            idleTimeoutMs = 5_000L,
            stdoutCap = 4 * 1024 * 1024,
            retry = RetryClass.IDEMPOTENT_READ,
        )
    }
}
