package tv.garverio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.garverio.core.flows.Diagnostics

/**
 * Troubleshooting logs: a redacted header followed by the log snapshot.
 */
class LogDiagnostics(private val header: () -> String) : Diagnostics {
    /**
     * Only the header is redacted; the log snapshot is appended exactly as returned.
     */
    override suspend fun redactedText(): String =
        Redactor.redact(header()) + "\n" + CytLog.snapshot()

    override suspend fun clear() {
        // Clearing the log is blocking IO.
        withContext(Dispatchers.IO) { CytLog.clear() }
    }
}
