package tv.garverio.adb.session

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.garverio.adb.wire.AdbConnection
import tv.garverio.adb.wire.AdbService
import tv.garverio.adb.wire.AdbStream
import tv.garverio.adb.wire.AdbStreamReader
import tv.garverio.adb.wire.ShellPacket
import tv.garverio.adb.wire.ShellV2
import tv.garverio.adb.wire.SyncClient
import tv.garverio.adb.wire.SyncFailedException
import tv.garverio.adb.wire.protocolError
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.ConnectionState
import tv.garverio.core.model.Endpoint
import tv.garverio.core.model.RemotePath
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.ShellLine
import tv.garverio.core.model.TvId
import tv.garverio.core.session.BootOutcome
import tv.garverio.core.session.ExecResult
import tv.garverio.core.session.ExecSpec
import tv.garverio.core.session.InstallOutcome
import tv.garverio.core.session.PushResult
import tv.garverio.core.session.RetryClass
import tv.garverio.core.session.SessionHold
import tv.garverio.core.session.TvIdentity
import tv.garverio.core.session.TvSession
import tv.garverio.core.store.Clock

/**
 * The concrete [TvSession].
 *
 * All link work is mutex-serialized. Watchdog handlers alter state ONLY when the
 * closing connection IS the current one. Blob IO runs on the given `blobIo`
 * dispatcher.
 */
class AdbTvSession(
    override val identity: TvIdentity,
    @Volatile private var endpoint: Endpoint,
    initial: AdbConnection,
    private val link: Link,
    private val clock: Clock,
    private val scope: CoroutineScope,
    /** Emitter into the manager's connection states. */
    private val onStateChange: (TvId, ConnectionState) -> Unit,
    /** Called by [close] so the manager can drop this session. */
    private val onClosed: (AdbTvSession) -> Unit,
    private val blobIo: CoroutineContext = Dispatchers.IO,
) : TvSession {

    /**
     * The single guard. Serializes the whole ensure-connected + call round so a
     * watchdog reconnect, an adopted handoff, or a concurrent op can never free
     * the link under an in-flight call.
     */
    private val mutex = Mutex()

    /** Live connection, or null while not connected. Starts as [initial]. */
    @Volatile
    private var connection: AdbConnection? = initial

    private val mutableState = MutableStateFlow<ConnectionState>(
        ConnectionState.Connected(endpoint, initial.features, initial.maxPayload),
    )
    override val state: StateFlow<ConnectionState> = mutableState.asStateFlow()

    /** A handed-off link parked while the mutex was busy; installed by the next connect. */
    @Volatile
    private var adoptable: AdbConnection? = null

    /** > 0 while a hold (live stream / install) is outstanding. */
    private val holds = AtomicInteger(0)

    /** Idle 60s eviction timer; cancelled while held, re-armed on last release. */
    private var idleJob: Job? = null

    /** 20s keepalive ping; running only while held. */
    private var pingJob: Job? = null

    private val closedForGood = AtomicBoolean(false)

    /** Boot id captured before the last reboot, to detect a fresh boot on return. */
    @Volatile private var lastBootId: String? = null

    /**
     * Init blocks run in declaration order, so `dispatcher` below is not yet assigned here;
     * nothing in this block may reach [connectOnce].
     */
    init {
        watch(initial)
        startIdleTimer()
    }

    /** Dispatcher of [scope] (or [Dispatchers.Default]) on which connects run. */
    private val dispatcher: CoroutineContext =
        scope.coroutineContext[ContinuationInterceptor] ?: Dispatchers.Default

    override val tvId: TvId get() = identity.tvId

    /** True once closed for good. */
    fun isClosedForGood(): Boolean = closedForGood.get()

    /** Set state + mirror to the manager. */
    private fun setState(s: ConnectionState) {
        mutableState.value = s
        onStateChange(tvId, s)
    }

    /** Wire a connection's close callback to the state machine. */
    private fun watch(c: AdbConnection) {
        c.invokeOnClose { cause ->
            // Identity-fenced: a close for a connection we already replaced
            // (e.g. our own idle/replace close) is ignored.
            if (connection === c && !closedForGood.get()) {
                connection = null
                val s = mutableState.value
                // Never clobber WaitingForBoot / Failed / Reconnecting / a terminal
                // state; a late close must not mask the boot wait or trigger a
                // post-reboot reconnect.
                if (s is ConnectionState.Connected) {
                    // Attempt 0 marks a watchdog-started reconnect; [ensureConnectedLocked] then
                    // numbers its own attempts from 1.
                    if (holds.get() > 0) {
                        val now = clock.nowMs()
                        setState(ConnectionState.Reconnecting(cause, 0, now))
                        // Reconnect to the SAME endpoint in the background.
                        scope.launch { reconnectInBackground() }
                    } else {
                        setState(ConnectionState.Idle)
                    }
                }
            }
        }
    }

    /**
     * Background watchdog reconnect under the mutex: while a hold is outstanding
     * the link is re-established, otherwise a leftover Reconnecting state is cleared.
     */
    private suspend fun reconnectInBackground() {
        mutex.withLock {
            // Another operation may already have reconnected while this waited for the mutex.
            if (closedForGood.get() || connection?.isClosed == false) return
            if (holds.get() == 0) {
                // Nobody still needs the link; reconnect on demand. Only clear the
                // transient Reconnecting row a closed link may have left behind.
                if (mutableState.value is ConnectionState.Reconnecting) setState(ConnectionState.Idle)
                return
            }
            try {
                ensureConnectedLocked()
            } catch (_: AdbException) {
                // ensureConnectedLocked already published the failure state.
            }
        }
    }

    /**
     * Take over a handed-off link at [at]. If the mutex is free the link is installed
     * right away; otherwise it is parked (closing any previously parked link) until
     * the next connect picks it up.
     */
    internal fun adopt(conn: AdbConnection, at: Endpoint) {
        endpoint = at
        // [adopt] does not suspend, so it cannot wait for the mutex; a busy mutex means parking
        // the link instead.
        if (mutex.tryLock()) {
            try {
                installLocked(conn)
            } finally {
                mutex.unlock()
            }
        } else {
            // Only one link can be parked; the one it replaces is closed in the background because
            // this function cannot suspend.
            adoptable?.let { scope.launch { it.close() } }
            adoptable = conn
        }
    }

    /** Make [conn] the current connection and close the one it replaces. */
    private fun installLocked(conn: AdbConnection) {
        val old = connection
        connection = conn
        watch(conn)
        setState(ConnectionState.Connected(endpoint, conn.features, conn.maxPayload))
        // The old link is closed off-thread; its close callback sees `connection !== old` and
        // leaves state alone.
        if (old != null && old !== conn) scope.launch { old.close() }
    }

    /** Lock-held: return a live connection, (re)connecting if needed. */
    private suspend fun ensureConnectedLocked(): AdbConnection {
        if (closedForGood.get()) throw AdbException(AdbError.Transport.Closed)
        // Promote a handed-off link first.
        val handoff = adoptable
        if (handoff != null) {
            adoptable = null
            // A parked link that closed while parked is dropped without being installed.
            if (!handoff.isClosed) installLocked(handoff)
        }
        connection?.takeIf { !it.isClosed }?.let { return it }
        connection = null
        // Coming back from Idle gets an immediate first attempt without a
        // Reconnecting state.
        val fromIdle = mutableState.value is ConnectionState.Idle
        var attempt = 1
        // The first Reconnecting state reuses the reason a previous close or failure already
        // published.
        var lastReason: AdbError =
            (mutableState.value as? ConnectionState.Reconnecting)?.reason
                ?: (mutableState.value as? ConnectionState.Failed)?.error
                ?: AdbError.Transport.Closed
        while (true) {
            // Attempts 1 to 5 dial; reaching 6 publishes Failed with the last real reason but
            // throws Closed to the caller.
            if (attempt >= 6) {
                setState(ConnectionState.Failed(lastReason))
                throw AdbException(AdbError.Transport.Closed)
            }
            // From Idle, attempt 1 dials with no wait and no Reconnecting state; every later
            // attempt waits Backoff.delayMs(attempt) first.
            val wait = if (attempt == 1 && fromIdle) 0L else Backoff.delayMs(attempt)
            if (!fromIdle || attempt > 1) {
                setState(ConnectionState.Reconnecting(lastReason, attempt, clock.nowMs() + wait))
            }
            if (wait > 0) delay(wait)
            setState(ConnectionState.Connecting(endpoint, attempt))
            try {
                val c = connectOnce()
                installLocked(c)
                return c
            } catch (e: AdbException) {
                lastReason = e.error
                // Policy refusals, adb auth, and a device with no shell_v2 are not
                // transient: the same endpoint answers every attempt identically.
                // Fail fast.
                when (e.error) {
                    is AdbError.Policy, is AdbError.Auth, is AdbError.Transport.NoShellV2 -> {
                        setState(ConnectionState.Failed(e.error))
                        throw e
                    }
                    else -> attempt++
                }
            }
        }
    }

    /** One connect: dial, open, require shell_v2 and verify the TV's identity; closes on failure. */
    private suspend fun connectOnce(): AdbConnection = withContext(dispatcher) {
        val socket = try {
            link.socketFactory.connect(endpoint, 3_000L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw AdbException(classifyConnectFailure(e))
        }
        val c = AdbConnection.open(
            socket,
            link.signer,
            link.tls,
            { fp -> connectOnceConn(fp) },
            120_000L,
        )
        try {
            if ("shell_v2" !in c.features) {
                throw AdbException(AdbError.Transport.NoShellV2)
            }
            val verified = Identity.read(c, clock)
            // WrongTv is a Policy error, so [ensureConnectedLocked] fails fast instead of retrying
            // another TV.
            if (verified.tvId != identity.tvId) {
                throw AdbException(
                    AdbError.Policy.WrongTv(identity.tvId, verified.tvId),
                )
            }
            c
        } catch (t: Throwable) {
            c.close()
            throw t
        }
    }

    private suspend fun connectOnceConn(fp: String) {
        // State is set before the link is notified, so both see the same fingerprint.
        setState(ConnectionState.AwaitingAllow(clock.nowMs(), fp))
        link.onAwaitingAllow(fp)
    }

    /**
     * Run [block] under the mutex on a live connection. A Closed link is reconnected
     * and the block retried once, unless [retry] is NEVER or the session is closed.
     */
    private suspend fun <T> call(retry: RetryClass, block: suspend (AdbConnection) -> T): T =
        mutex.withLock {
            // At most one retry, and only after a Closed error.
            var retried = false
            while (true) {
                val conn = ensureConnectedLocked()
                try {
                    return block(conn)
                } catch (e: AdbException) {
                    val canRetry = e.error == AdbError.Transport.Closed &&
                        retry != RetryClass.NEVER && !retried && !closedForGood.get()
                    if (!canRetry) throw e
                    retried = true
                    val current = connection
                    // Only a dead link is dropped; the next loop pass then reconnects through
                    // [ensureConnectedLocked].
                    if (current == null || current.isClosed) connection = null
                }
            }
            // The loop only exits by return or throw; this line just satisfies the type checker.
            @Suppress("UNREACHABLE_CODE")
            throw IllegalStateException()
        }

    override suspend fun exec(line: ShellLine, spec: ExecSpec): ExecResult {
        // The guard runs before the mutex is taken, so a refused line never opens a connection.
        PmGuard.refusal(line.text)?.let {
            throw AdbException(AdbError.Policy.GuardFailed(0, it))
        }
        return call(spec.retry) { conn -> Exec.run(conn, line, spec, clock) }
    }

    override fun lines(line: ShellLine, spec: ExecSpec): Flow<String> = flow {
        // The guard runs before any connection is used; a refusal becomes a policy error with code 0.
        PmGuard.refusal(line.text)?.let { throw AdbException(AdbError.Policy.GuardFailed(0, it)) }
        // The whole stream runs inside [call], so the mutex stays held while the collector handles
        // each line; a slow collector blocks every other operation on this session. Lines already
        // emitted to the collector cannot be taken back, so it is never retried.
        call(RetryClass.NEVER) { conn -> streamLines(conn, line, spec, this@flow) }
    }

    /** Open a shell-v2 stream for [line] and emit its output into [out], bounded by the spec's timeout. */
    private suspend fun streamLines(
        conn: AdbConnection,
        line: ShellLine,
        spec: ExecSpec,
        out: FlowCollector<String>,
    ) {
        val stream = conn.openStream(AdbService.ShellV2(line))
        try {
            bounded(spec.timeoutMs, "exec-total") {
                collectStreamLines(stream, spec, conn, out)
            }
        } finally {
            stream.close()
        }
    }

    /**
     * Reads shell-v2 packets until an Exit packet, emitting each complete stdout line; stderr is
     * buffered only for the error.
     */
    private suspend fun collectStreamLines(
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

    /** Append [len] bytes from [bytes] starting at [off] to [buf] up to 8 KiB, OR-ing [truncated]. */
    private fun appendCapped(
        buf: ByteArrayOutputStream,
        bytes: ByteArray,
        off: Int,
        len: Int,
        truncated: Boolean,
    ): Boolean {
        // With 8000 bytes buffered and len 500, room is 192: those 192 bytes are written and true
        // is returned.
        val room = 8192 - buf.size()
        return if (len <= room) {
            buf.write(bytes, off, len)
            truncated
        } else {
            if (room > 0) buf.write(bytes, off, room)
            true // hit the cap; the rest of the stream is discarded
        }
    }

    /** The local file behind [blob], checked to exist and to have [expectedSize] bytes. */
    private fun blobFile(blob: BlobRef, expectedSize: Long = blob.size): File {
        val f = File(blob.path)
        if (!f.isFile) {
            throw protocolError("blob is missing on the phone")
        }
        // Both the file on disk and the ref's declared size must equal the expected size.
        if (f.length() != expectedSize || blob.size != expectedSize) {
            throw protocolError("blob size does not match")
        }
        return f
    }

    /** Read the next chunk of [input] into [buf] on [blobIo]; null at end of stream. */
    private suspend fun readChunk(input: InputStream, buf: ByteArray): ByteArray? = withContext(blobIo) {
        val n = input.read(buf)
        // A zero-length read also counts as EOF. A copy is returned because the next read reuses
        // `buf`.
        if (n <= 0) null else buf.copyOf(n)
    }

    override suspend fun push(src: BlobRef, dest: RemotePath, onProgress: (Long) -> Unit): PushResult {
        // 209_715_200 is 200 × 1024 × 1024 bytes.
        if (src.size > 209_715_200L) {
            throw protocolError("push larger than 200 MiB")
        }
        val file = blobFile(src)
        return call(RetryClass.NEVER) { conn ->
            val start = clock.monotonicMs()
            val stream = conn.openStream(AdbService.Sync)
            val sync = SyncClient(stream, 15_000L, "push")
            val hasher = Hasher()
            try {
                bounded(600_000L, "push") { pushBlock(file, sync, dest, hasher, onProgress) }
                sync.quit()
            } finally {
                stream.close()
            }
            // The bytes actually sent must hash to the declared digest.
            if (Sha256(hasher.hex()) != src.sha256) {
                throw protocolError("the blob on the phone does not match its hash")
            }
            // A hash the device cannot compute is accepted; only a mismatch fails.
            val remote = remoteSha256(conn, dest)
            if (remote != null && remote != src.sha256) {
                throw protocolError("the pushed file does not match its hash")
            }
            PushResult(src.size, clock.monotonicMs() - start, remote)
        }
    }

    /**
     * Stream [file] to [dest] over a single SYNC `SEND`, feeding bytes through
     * [readChunk] and hashing each chunk into [hasher]; progress is
     * forwarded to [onProgress]. A send rejected by the host ([SyncFailedException])
     * becomes a `NonZeroExit(1, ...)` carrying the truncated reason.
     */
    private suspend fun pushBlock(
        file: File,
        client: SyncClient,
        dest: RemotePath,
        hasher: Hasher,
        onProgress: (Long) -> Unit,
    ) {
        FileInputStream(file).use { fis ->
            val buf = ByteArray(65536)
            // Each chunk is hashed before send receives it, so the digest covers the same bytes that
            // are sent.
            val readChunk: suspend () -> ByteArray? = {
                val chunk = readChunk(fis, buf)
                if (chunk != null) hasher.digest.update(chunk)
                chunk
            }
            try {
                client.send(
                    dest.absolute,
                    420, // 0644
                    (clock.nowMs() / 1000L).toInt(),
                    readChunk,
                    { onProgress(it) },
                )
            } catch (e: SyncFailedException) {
                // Only the first 512 characters of the host's reason are kept.
                throw AdbException(AdbError.NonZeroExit(1, e.reason.take(512)))
            }
        }
    }

    /** sha256 of [path] on the device, or null when it cannot be computed. */
    private suspend fun remoteSha256(conn: AdbConnection, path: RemotePath): Sha256? {
        val r = Exec.run(conn, SessionLines.sha256sum(path), ExecSpec(60_000L), clock)
        if (r.exit != 0) return null
        // sha256sum prints the hash before the path; only lowercase hex passes, matching
        // [Hasher.hex].
        val hex = r.stdout.trim().take(64)
        return if (Regex("^[0-9a-f]{64}$").matches(hex)) Sha256(hex) else null
    }

    override suspend fun pull(src: RemotePath, maxBytes: Long): ByteArray =
        call(RetryClass.IDEMPOTENT_READ) { conn -> pullFrom(conn, src, maxBytes) }

    /**
     * Pulls [src] over a fresh SYNC stream, capped at [maxBytes] and bounded in
     * time by [bounded]. The stream is closed on every path.
     */
    private suspend fun pullFrom(
        conn: AdbConnection,
        src: RemotePath,
        maxBytes: Long,
    ): ByteArray {
        val st = conn.openStream(AdbService.Sync)
        val sync = SyncClient(st, 10000L, "pull")
        try {
            val data =
                bounded(120000L, "pull") {
                    pullBytes(sync, src, maxBytes)
                }
            // quit runs only after a successful pull; on failure or timeout the finally block still
            // closes the stream.
            sync.quit()
            return data
        } finally {
            st.close()
        }
    }

    /** Pulls a bounded byte blob over sync. */
    private suspend fun pullBytes(sync: SyncClient, src: RemotePath, maxBytes: Long): ByteArray = try {
        sync.pull(src, maxBytes)
    } catch (e: SyncFailedException) {
        // A sync failure is reported as exit code 1, with its reason cut to 512 characters.
        throw AdbException(AdbError.NonZeroExit(1, e.reason.take(512)))
    }

    override suspend fun installStream(apk: BlobRef, size: Long, onProgress: (Long) -> Unit): InstallOutcome {
        val file = blobFile(apk, size)
        val pre = Hasher()
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val chunk = readChunk(input, buf) ?: break
                pre.digest.update(chunk)
            }
        }
        if (Sha256(pre.hex()) != apk.sha256) throw protocolError("the APK on the phone does not match its hash")
        return call(RetryClass.NEVER) { conn -> installOn(conn, size, file, apk, onProgress) }
    }

    /** Opens an install stream for [size] bytes and pumps [file] into it under a time cap scaled by [size]. */
    private suspend fun installOn(
        conn: AdbConnection,
        size: Long,
        file: File,
        apk: BlobRef,
        onProgress: (Long) -> Unit,
    ): InstallOutcome {
        val stream = conn.openStream(AdbService.ExecInstall(size))
        val hasher = Hasher()
        // Allows 50,000 bytes per second plus 60 s; a 100,000,000-byte file gets 2,000,000 + 60,000 =
        // 2,060,000 ms.
        val cap = (size * 1_000L) / 50_000L + 60_000L
        return try {
            bounded(cap, "install") { pumpInstall(file, hasher, apk, stream, size, onProgress) }
        } finally {
            // Closes on success, failure and timeout alike.
            stream.close()
        }
    }

    /**
     * Streams the local file into the install stream, checking its size and hash,
     * then collects and parses the install output.
     */
    private suspend fun pumpInstall(
        file: File,
        hasher: Hasher,
        apk: BlobRef,
        stream: AdbStream,
        size: Long,
        onProgress: (Long) -> Unit,
    ): InstallOutcome {
        var sent = 0L
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val chunk = readChunk(input, buf) ?: break
                // The hash covers exactly the bytes sent, so the later check is against what the
                // device received.
                hasher.digest.update(chunk)
                bounded(30_000L, "install") { stream.sendChunk(chunk) }
                sent += chunk.size
                onProgress(sent)
            }
            // Catches a file whose length differs from the size declared when the stream was opened.
            if (sent != size) throw protocolError("blob size does not match")
        }
        // Runs only after every byte has been sent.
        if (Sha256(hasher.hex()) != apk.sha256) throw protocolError("the APK on the phone does not match its hash")
        val reader = AdbStreamReader(stream)
        // Install output is capped at 16 KiB before parsing.
        val captured = CappedBuffer(16 * 1024)
        while (true) {
            val chunk = bounded(30_000L, "install") { reader.nextChunk() } ?: break
            captured.append(chunk)
        }
        return parseInstallOutput(captured.text())
    }

    /** Hands [bs] to one write call; this function does no splitting itself. */
    private suspend fun AdbStream.sendChunk(bs: ByteArray) {
        write(bs)
    }

    /** A null from readChunk is returned unchanged, so callers must handle null. */
    private suspend fun AdbStreamReader.nextChunk(): ByteArray? = readChunk(4096)

    /** Map `pm install` output to an [InstallOutcome]. */
    private fun parseInstallOutput(text: String): InstallOutcome {
        val t = text.trim()
        if (t.startsWith("Success")) return InstallOutcome.Installed
        // For `Failure [X: bad]` this gives ("X", "bad"); for `Failure [X]` the unmatched group
        // yields an empty detail.
        val m = INSTALL_FAILURE.find(t) ?: return InstallOutcome.Failed("UNKNOWN", t.take(200))
        return InstallOutcome.Failed(m.groupValues[1], m.groupValues[2].trim().take(200))
    }

    companion object {
        /** Matches `Failure [CODE]` or `Failure [CODE: detail]`. */
        private val INSTALL_FAILURE = Regex("Failure \\[([A-Z_0-9]+)(?::\\s*([^\\]]*))?\\]")
    }

    override suspend fun reboot() {
        mutex.withLock {
            val conn = ensureConnectedLocked()
            // Capture the pre-reboot boot id so a fresh boot can be detected on return.
            lastBootId = try {
                Exec.run(
                    conn,
                    SessionLines.BOOT_ID,
                    ExecSpec(5_000L, 3_000L),
                    clock,
                ).stdout.trim().ifEmpty { null }
            } catch (_: AdbException) {
                null
            }
            val now = clock.nowMs()
            // Published before the reboot command, so the link dropping afterwards never reaches
            // the Connected-only branch of the close handler.
            setState(ConnectionState.WaitingForBoot(now, now + 300_000L))
            try {
                Exec.run(
                    conn,
                    SessionLines.REBOOT,
                    ExecSpec(10_000L, 10_000L),
                    clock,
                )
            } catch (e: AdbException) {
                // The device often drops the link before answering, so Closed and Timeout count as
                // success.
                when (e.error) {
                    is AdbError.Transport.Closed, is AdbError.Transport.Timeout -> Unit // expected
                    else -> throw e
                }
            }
            // The device is going away: drop our link (no reconnect-on-close while waiting).
            connection = null
            conn.close()
        }
    }

    /**
     * The mutex is held for the whole wait, so every other operation queues behind it for up to
     * timeoutMs.
     */
    override suspend fun awaitBoot(timeoutMs: Long): BootOutcome = mutex.withLock {
        // The deadline uses the monotonic clock; wall-clock times are only used in published
        // state.
        val deadline = clock.monotonicMs() + timeoutMs
        setState(
            ConnectionState.WaitingForBoot(
                clock.nowMs(),
                clock.nowMs() + timeoutMs,
            ),
        )
        // Give the device time to go down before polling.
        delay(minOf(10_000L, timeoutMs))
        var backoff = 2_000L
        while (clock.monotonicMs() < deadline) {
            try {
                // Dials with [connectOnce] directly, so a failed poll publishes no Reconnecting or
                // Failed state and simply waits for the next round.
                val conn = connection?.takeIf { !it.isClosed }
                    ?: connectOnce().also {
                        connection = it
                        watch(it)
                    }
                val propsOut =
                    Exec.run(
                        conn,
                        SessionLines.GETPROP,
                        ExecSpec(5_000L, 3_000L),
                        clock,
                    ).stdout
                val props = Identity.parseProps(propsOut)
                val pmReady =
                    Exec.run(
                        conn,
                        SessionLines.PM_PATH_ANDROID,
                        ExecSpec(5_000L, 3_000L),
                        clock,
                    ).exit == 0
                val bootId =
                    Exec.run(
                        conn,
                        SessionLines.BOOT_ID,
                        ExecSpec(5_000L, 3_000L),
                        clock,
                    ).stdout.trim()
                // Fresh means booted, package manager answering, and a boot id different from the
                // pre-reboot one; a null [lastBootId] accepts any non-empty id.
                val fresh = props["sys.boot_completed"] == "1" &&
                    pmReady &&
                    bootId.isNotEmpty() &&
                    bootId != lastBootId
                if (fresh) {
                    lastBootId = bootId
                    setState(ConnectionState.Connected(endpoint, conn.features, conn.maxPayload))
                    return@withLock BootOutcome.Back(bootId)
                }
            } catch (e: AdbException) {
                if (e.error is AdbError.Policy.WrongTv) {
                    setState(ConnectionState.Failed(e.error))
                    throw e
                }
                connection?.let { scope.launch { it.close() } }
                connection = null
            }
            val remaining = deadline - clock.monotonicMs()
            if (remaining <= 0) break
            delay(minOf(backoff, remaining))
            // Poll gaps run 2 s, 4 s, 8 s, then 10 s each, each trimmed to the time remaining.
            backoff = minOf(backoff * 2, 10_000L)
        }
        setState(ConnectionState.Failed(AdbError.Transport.Timeout("boot")))
        BootOutcome.Timeout
    }

    override fun hold(): SessionHold {
        // Only the first hold stops the idle timer and starts pings; later holds just count.
        if (holds.incrementAndGet() == 1) {
            idleJob?.cancel()
            idleJob = null
            startPing()
        }
        return object : SessionHold {
            private val released = AtomicBoolean(false)

            override fun close() {
                // Closing a hold twice releases it once.
                if (released.compareAndSet(false, true)) {
                    if (holds.decrementAndGet() == 0) {
                        pingJob?.cancel()
                        pingJob = null
                        startIdleTimer()
                    }
                }
            }
        }
    }

    /** (Re)arm the 60s idle eviction job — only when no hold is active. */
    private fun startIdleTimer() {
        if (closedForGood.get()) return
        idleJob?.cancel()
        idleJob = scope.launch {
            delay(60_000L)
            // A cheap check before locking; the re-check under the lock covers a hold taken
            // meanwhile.
            if (holds.get() > 0 || closedForGood.get()) return@launch
            mutex.withLock {
                // Re-check: a hold acquired while we waited defers eviction.
                if (holds.get() <= 0) {
                    val c = connection
                    if (c != null) {
                        // Cleared before closing so the close callback ignores this link; Idle is
                        // published explicitly instead.
                        connection = null
                        setState(ConnectionState.Idle)
                        c.close()
                    }
                }
            }
        }
    }

    /** Run the 20s keepalive while held. Skipped while waiting for boot. */
    private fun startPing() {
        pingJob?.cancel()
        pingJob = scope.launch {
            while (isActive) {
                delay(20_000L)
                // tryLock: skip this round instead of queueing behind other work.
                if (!mutex.tryLock()) continue
                try {
                    // A dead link during a reboot wait is expected, so no reconnect is tried.
                    if (mutableState.value is ConnectionState.WaitingForBoot) continue
                    val c = connection?.takeIf { !it.isClosed }
                    if (c == null) {
                        // Failures are swallowed here; [ensureConnectedLocked] has already
                        // published them.
                        runCatching { ensureConnectedLocked() }
                        continue
                    }
                    try {
                        bounded(5_000L, "ping") { c.ping() }
                    } catch (e: AdbException) {
                        // Cleared before closing so the close callback leaves the Reconnecting
                        // state to this code.
                        connection = null
                        setState(
                            ConnectionState.Reconnecting(
                                e.error,
                                0,
                                clock.nowMs(),
                            ),
                        )
                        c.close()
                        runCatching { ensureConnectedLocked() }
                    }
                } finally {
                    mutex.unlock()
                }
            }
        }
    }

    override suspend fun close() {
        // Only the first call does any work.
        if (!closedForGood.compareAndSet(false, true)) return
        idleJob?.cancel()
        pingJob?.cancel()
        adoptable?.close()
        connection?.close()
        connection = null
        // With closedForGood set, close callbacks from the links shut above change no state.
        setState(ConnectionState.Idle)
        onClosed(this)
    }

    /** SHA-256 of the bytes sent by a push. */
    private class Hasher {
        val digest: MessageDigest = MessageDigest.getInstance("SHA-256")

        /**
         * digest() also resets the MessageDigest, so a second call hashes nothing.
         */
        fun hex(): String = digest.digest().joinToString("") { "%02x".format(it) }
    }
}
