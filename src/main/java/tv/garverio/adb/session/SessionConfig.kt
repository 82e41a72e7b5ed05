package tv.garverio.adb.session

/**
 * Wire-level timings and caps, named once so the transport can cite them
 * instead of repeating literals.
 */
object SessionConfig {
    /** The discovery window for the device identity. */
    const val IDENTITY_TIMEOUT_MS: Long = 5_000

    /** Idle window ending identity discovery early. */
    const val IDENTITY_IDLE_MS: Long = 3_000
    /** Probe-connect timeout. */
    const val CONNECT_TIMEOUT_MS: Long = 3_000

    // Keepalive ping (ADB transport).
    const val PING_INTERVAL_MS: Long = 20_000
    /**
     * Shorter than the 20 s ping interval, so a ping times out before the next one is due.
     */
    const val PING_TIMEOUT_MS: Long = 5_000

    // Idle close: opened shells/streams are torn down after this much
    // silence.
    const val IDLE_CLOSE_MS: Long = 60_000

    // Reconnect: attempts, base delay and delay cap.
    const val RECONNECT_ATTEMPTS: Int = 5
    const val RECONNECT_BASE_MS: Long = 500
    const val RECONNECT_CAP_MS: Long = 8_000

    /**
     * First authorization gets 120 s, far above the 3 s probe connect.
     */
    const val FIRST_AUTH_TIMEOUT_MS: Long = 120_000

    // Reboot: bound on the reboot exec.
    const val REBOOT_EXEC_TIMEOUT_MS: Long = 10_000
    // Wait-for-device: poll interval bounds, initial wait and overall timeout.
    const val BOOT_POLL_MIN_MS: Long = 2_000
    /**
     * Boot polling stays between 2 s and 10 s; the overall wait defaults to 300 s, five minutes.
     */
    const val BOOT_POLL_MAX_MS: Long = 10_000
    const val BOOT_INITIAL_WAIT_MS: Long = 10_000
    const val BOOT_DEFAULT_TIMEOUT_MS: Long = 300_000

    // File mode pushed files get (0644).
    const val PUSH_MODE: Int = 420

    // Transfers: idle + total timeouts, chunk size and the push size cap.
    const val PUSH_IDLE_MS: Long = 15_000
    /**
     * 600_000 ms is ten minutes for a whole push, against 15 s of allowed silence.
     */
    const val PUSH_TOTAL_MS: Long = 600_000
    const val PULL_IDLE_MS: Long = 10_000
    const val PULL_TOTAL_MS: Long = 120_000
    const val HASH_EXEC_TIMEOUT_MS: Long = 60_000
    /**
     * 64 KiB is 65,536 bytes per chunk; the push cap is 209,715,200 bytes.
     */
    const val FILE_CHUNK_BYTES: Int = 64 * 1024
    const val MAX_PUSH_BYTES: Long = 200L * 1024 * 1024

    // pm install: idle timeout plus a total allowance derived from the
    // APK size.
    const val INSTALL_IDLE_MS: Long = 30_000
    const val INSTALL_BASE_MS: Long = 60_000
    /**
     * At this rate, 1,000,000 bytes of APK corresponds to 20 s.
     */
    const val INSTALL_BYTES_PER_SECOND: Long = 50_000
    // Bounded install-output buffer.
    const val INSTALL_OUTPUT_CAP: Int = 16 * 1024

    /** Line-buffer cap for the classic channel (8 KiB). */
    const val LINE_CAP_BYTES: Int = 8 * 1024
}
