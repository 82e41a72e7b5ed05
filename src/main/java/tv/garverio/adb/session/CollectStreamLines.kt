package tv.garverio.adb.session

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.FlowCollector
import tv.garverio.adb.wire.AdbConnection
import tv.garverio.adb.wire.AdbStream
import tv.garverio.adb.wire.AdbStreamReader
import tv.garverio.adb.wire.ShellPacket
import tv.garverio.adb.wire.ShellV2
import tv.garverio.adb.wire.protocolError
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException
import tv.garverio.core.session.ExecSpec

/**
 * Reads shell-v2 packets until an Exit packet, emitting each complete stdout line; stderr is
 * buffered only for the error.
 */
private suspend fun AdbTvSession.collectStreamLines(
    stream: AdbStream,
    spec: ExecSpec,
    conn: AdbConnection,
    out: FlowCollector<String>,
) {
    val reader = AdbStreamReader(stream)
    val err = CappedBuffer(spec.stderrCap)
    var pending = ByteArrayOutputStream()
    var pendingTruncated = false
    var total = 0L

    suspend fun flushLine() {
        val bytes = pending.toByteArray()
        pending = ByteArrayOutputStream()
        pendingTruncated = false
        // Decoding only whole lines keeps UTF-8 sequences split across packets intact.
        out.emit(String(bytes, Charsets.UTF_8))
    }

    while (true) {
        // The idle timeout covers each wait for a packet, so a long command keeps running while it
        // produces output.
        val packet = bounded(spec.idleTimeoutMs, "exec-idle") { ShellV2.next(reader) }
        if (packet == null) {
            throw if (conn.isClosed) {
                AdbException(AdbError.Transport.Closed)
            } else {
                protocolError("the shell ended without an exit code")
            }
        }
        when (packet) {
            is ShellPacket.Stdout -> {
                // Counts raw stdout bytes across all packets and fails past the cap instead of
                // dropping output.
                total += packet.bytes.size
                if (total > spec.stdoutCap) {
                    throw protocolError("output exceeds the cap of ${spec.stdoutCap} bytes")
                }
                // Split on newlines; an unfinished line carries over to the next
                // chunk in `pending`.
                val data = packet.bytes
                var start = 0
                for (i in data.indices) {
                    if (data[i] == '\n'.code.toByte()) {
                        pendingTruncated = appendCapped(
                            pending, data, start, i - start, pendingTruncated,
                        )
                        flushLine()
                        start = i + 1
                    }
                }
                if (start < data.size) {
                    pendingTruncated = appendCapped(
                        pending, data, start, data.size - start, pendingTruncated,
                    )
                }
            }
            is ShellPacket.Stderr -> err.append(packet.bytes)
            is ShellPacket.Exit -> {
                // A final line without a newline is still emitted, even before a non-zero exit
                // fails.
                if (pending.size() > 0) flushLine()
                if (packet.code != 0) {
                    // Only the first 512 characters of the stderr text go into the error.
                    throw AdbException(AdbError.NonZeroExit(packet.code, err.text().take(512)))
                }
                return
            }
        }
    }
}
