package tv.garverio.adb.session

import kotlinx.coroutines.flow.FlowCollector
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException
import tv.garverio.core.model.ShellLine
import tv.garverio.core.session.ExecSpec
import tv.garverio.core.session.RetryClass

/** Emits the output lines of [line] into [collector], once the guard has let the command through. */
internal suspend fun AdbTvSession.linesFlow(
    line: ShellLine,
    spec: ExecSpec,
    collector: FlowCollector<String>,
) {
    // The guard runs before any connection is used; a refusal becomes a policy error with code 0.
    PmGuard.refusal(line.text)?.let { throw AdbException(AdbError.Policy.GuardFailed(0, it)) }
    // Lines already emitted to the collector cannot be taken back.
    call(RetryClass.NEVER) { conn -> streamLines(conn, line, spec, collector) }
}
