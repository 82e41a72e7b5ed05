package tv.garverio.adb.session

import tv.garverio.adb.wire.AdbConnection
import tv.garverio.core.model.ShellLine
import tv.garverio.core.session.ExecResult
import tv.garverio.core.session.ExecSpec

/**
 * Passes the session clock to Exec.run, so exec timing uses this session's time source.
 */
internal suspend fun AdbTvSession.execOn(conn: AdbConnection, line: ShellLine, spec: ExecSpec): ExecResult =
    Exec.run(conn, line, spec, clock)
