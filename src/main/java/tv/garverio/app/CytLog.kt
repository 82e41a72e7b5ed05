package tv.garverio.app

import android.util.Log
import java.io.File

/**
 * Logging to a redacted in-memory ring buffer and, once [init] has been called, to
 * rotating local session files. Info and warning lines also go to logcat.
 */
object CytLog {
    private const val TAG = "GarveRioTv"
    private val ring = ArrayDeque<String>()
    private var dir: File? = null
    private const val MAX_FILE = 1_000_000L
    private const val FILES = 5

    fun init(logDir: File) {
        logDir.mkdirs()
        dir = logDir
    }

    fun d(message: String) = write("D", message, logcat = false)

    fun i(message: String) = write("I", message, logcat = true)

    fun w(message: String, t: Throwable? = null) {
        val tail = t?.let { ": ${it.javaClass.simpleName}" } ?: ""
        write("W", message + tail, logcat = true)
    }

    /** Never logs secret content; always yields a fixed placeholder. */
    fun secret(value: String): String = "[secret]"

    @Synchronized
    private fun write(level: String, message: String, logcat: Boolean) {
        val line = "${System.currentTimeMillis()} $level ${Redactor.redact(message)}"
        if (logcat) Log.i(TAG, line)
        ring.addLast(line)
        // The buffer keeps at most the newest 2000 lines, dropping the oldest first.
        while (ring.size > 2000) ring.removeFirst()
        val d = dir ?: return
        // A file error is swallowed so logging never throws; the line is still kept in the ring
        // buffer.
        runCatching {
            val current = File(d, "session-0.log")
            // Rotation runs before the append, and only once session-0 is larger than MAX_FILE.
            if (current.length() > MAX_FILE) {
                // Shifts from the highest index down, so each file moves into a slot that was just
                // emptied.
                for (i in FILES - 1 downTo 1) {
                    File(d, "session-${i - 1}.log").takeIf { it.exists() }
                        ?.renameTo(File(d, "session-$i.log"))
                }
            }
            File(d, "session-0.log").appendText(line + "\n")
        }
    }

    /** Everything recorded in the log files (or the ring buffer if there are none), redacted, newest last. */
    @Synchronized
    fun snapshot(): String {
        val d = dir
        val files = if (d == null) emptyList()
        else (FILES - 1 downTo 0).map { File(d, "session-$it.log") }.filter { it.exists() }
        val text = if (files.isEmpty()) ring.joinToString("\n")
        else files.joinToString("") { runCatching { it.readText() }.getOrDefault("") }
        // Lines were redacted on write; the joined text is redacted once more as a whole.
        return Redactor.redact(text)
    }

    @Synchronized
    fun clear() {
        ring.clear()
        dir?.listFiles()?.forEach { it.delete() }
    }
}
