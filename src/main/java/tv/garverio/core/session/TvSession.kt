package tv.garverio.core.session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.ConnectionState
import tv.garverio.core.model.RemotePath
import tv.garverio.core.model.ShellLine
import tv.garverio.core.model.TvId

/** An open, authenticated connection to one TV. */
interface TvSession {
    val tvId: TvId
    val identity: TvIdentity
    val state: StateFlow<ConnectionState>

    /** Run [line] and collect its output and exit code. */
    suspend fun exec(line: ShellLine, spec: ExecSpec): ExecResult

    /** Run [line] and emit its output line by line. */
    fun lines(line: ShellLine, spec: ExecSpec): Flow<String>

    /** Copy a local blob to [dest]. */
    suspend fun push(src: BlobRef, dest: RemotePath, onProgress: (Long) -> Unit = {}): PushResult

    /** Read at most [maxBytes] of [src]. */
    suspend fun pull(src: RemotePath, maxBytes: Long): ByteArray

    /** Install an APK of [size] bytes by streaming it. */
    suspend fun installStream(apk: BlobRef, size: Long, onProgress: (Long) -> Unit): InstallOutcome

    suspend fun reboot()

    /** Wait until the TV has booted again after [reboot]. */
    suspend fun awaitBoot(timeoutMs: Long): BootOutcome

    /** Keep the session open while the hold is not closed. */
    fun hold(): SessionHold

    suspend fun close()
}
