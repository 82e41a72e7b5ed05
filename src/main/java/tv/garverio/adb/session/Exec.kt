package tv.garverio.adb.session

import tv.garverio.adb.wire.AdbConnection
import tv.garverio.adb.wire.AdbService
import tv.garverio.adb.wire.AdbStreamReader
import tv.garverio.adb.wire.ShellPacket
import tv.garverio.adb.wire.ShellV2
import tv.garverio.adb.wire.protocolError
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException
import tv.garverio.core.model.ShellLine
import tv.garverio.core.session.ExecResult
import tv.garverio.core.session.ExecSpec
import tv.garverio.core.store.Clock

// Runs a command over a fresh shell_v2 stream. Output is capped, every wait
// is bounded and the stream is always closed.
internal object Exec {

    suspend fun run(
        conn: AdbConnection,
        line: ShellLine,
        spec: ExecSpec,
        clock: Clock,
    ): ExecResult {
        // Start is taken before the stream opens, so millis includes the open.
        val start = clock.monotonicMs()
        // The stream is opened outside the try, so if opening fails there is nothing to close.
        val stream = conn.openStream(AdbService.ShellV2(line))
        try {
            // Total wall-clock bound spans the whole exchange; per-packet idle
            // bound catches a stuck remote.
            return bounded(spec.timeoutMs, "exec-total") {
                val reader = AdbStreamReader(stream)
                val out = CappedBuffer(spec.stdoutCap)
                val err = CappedBuffer(spec.stderrCap)
                while (true) {
                    // The idle bound restarts for each packet, so steady output can run until the
                    // total bound.
                    val packet = bounded(spec.idleTimeoutMs, "exec-idle") {
                        ShellV2.next(reader)
                    }
                    when (packet) {
                        // A null packet means the stream ended before an Exit packet. A closed
                        // connection is reported as a transport error, anything else as a protocol
                        // error.
                        null -> throw if (conn.isClosed) {
                            AdbException(AdbError.Transport.Closed)
                        } else {
                            protocolError("the shell ended without an exit code")
                        }
                        is ShellPacket.Stdout -> out.append(packet.bytes)
                        is ShellPacket.Stderr -> err.append(packet.bytes)
                        is ShellPacket.Exit ->
                            return@bounded ExecResult(
                                exit = packet.code,
                                stdout = out.text(),
                                stderr = err.text(),
                                truncated = out.truncated || err.truncated,
                                millis = clock.monotonicMs() - start,
                            )
                    }
                }
                // The loop leaves only by return or throw. This line gives the lambda a result
                // type.
                @Suppress("UNREACHABLE_CODE") error("unreachable")
            }
        } finally {
            stream.close()
        }
    }
}
