package tv.garverio.adb.wire

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException

/**
 * A live ADB session over an [AdbSocket].
 *
 * It owns the stream table, one writer lock, and one reader [pump] that is the only
 * thing that reads the socket once the handshake is done — stream handles never read it
 * themselves.
 */
internal class ConnectionCore private constructor(
    private val socket: AdbSocket,
    val features: Set<String>,
    val maxPayload: Int,
    private val scope: CoroutineScope,
) {
    /** The one reader. Reads the socket for the whole lifetime of the session. */
    private var pump: Job? = null

    /**
     * Open streams, keyed by our local id.
     *
     * WRTE, OKAY and CLSE frames naming an id that is not here are dropped.
     */
    internal val streams = ConcurrentHashMap<Int, StreamImpl>()

    /** OPENs in flight, keyed the same way; OKAY moves one to [streams], CLSE refuses it. */
    internal val pendingOpens = ConcurrentHashMap<Int, StreamImpl>()

    /** Serialises whole frames onto the socket. */
    private val writeMutex = Mutex()

    /** Local ids are allocated monotonically from 1; id 0 is never used. */
    private val nextLocalId = AtomicInteger(0)

    private val closeHandlers = CopyOnWriteArrayList<(AdbError) -> Unit>()

    /** The first failure wins and stays. */
    private val closedError = AtomicReference<AdbError?>(null)

    /**
     * Once true this stays true, since closedError is only ever set from null.
     */
    val isClosed: Boolean get() = closedError.get() != null
    val closeReason: AdbError? get() = closedError.get()

    fun invokeOnClose(handler: (AdbError) -> Unit) {
        // Added before closedError is read, so a concurrent fail() cannot miss this handler
        // entirely.
        val fired = AtomicBoolean(false)
        val once: (AdbError) -> Unit = { reason -> if (fired.compareAndSet(false, true)) handler(reason) }
        closeHandlers += once
        // Fire at once if the session is already closed; the handler still runs only once.
        closedError.get()?.let { reason -> runCatching { once(reason) } }
    }

    private fun start() {
        // The pump runs in the core's scope, so fail() cancelling the scope ends it.
        pump = scope.launch { pump() }
    }

    /**
     * The reader. Sole visitor of [socket]. Dispatches until the TV disconnects, the socket
     * errors, it reads a bogus frame, or the scope is cancelled — then [fail]s (idempotent).
     */
    private suspend fun pump() {
        try {
            while (true) {
                val m = FrameCodec.readMessage(socket)
                if (m == null) {
                    fail(AdbError.Transport.Closed)
                    return
                }
                dispatch(m)
            }
        } catch (e: AdbException) {
            fail(e.error)
        } catch (e: CancellationException) {
            // The core's scope was cancelled — keep any reason already recorded.
            fail(closedError.get() ?: AdbError.Transport.Closed)
        } catch (t: Exception) {
            fail(closedError.get() ?: AdbError.Transport.Closed)
        } catch (t: Throwable) {
            // Errors that are not Exceptions still close the session before propagating out of the
            // pump.
            fail(AdbError.Transport.Closed)
            throw t
        }
    }

    /** The reader's own synchronous dispatch: must never suspend. */
    private fun dispatch(m: AdbMessage) {
        when (m.command) {
            // SYNC, AUTH, CNXN, STLS: not expected once connected.
            0x434e5953, 0x48545541, 0x4e584e43, 0x534c5453 -> {
                // Throwing here leaves the pump loop through its AdbException catch and fails the
                // session.
                throw protocolError("unexpected ${AdbProtocol.name(m.command)} after connect")
            }
            0x45534c43 -> { // CLSE
                // An id is in at most one of the two maps, so a CLSE either refuses a pending open
                // or closes a live stream.
                pendingOpens.remove(m.arg1)?.opened?.completeExceptionally(OpenRefused())
                streams.remove(m.arg1)?.onRemoteClose()
            }
            0x45545257 -> { // WRTE
                val s = streams[m.arg1] ?: return
                // A WRTE whose sender id differs from the one learned from OKAY is dropped.
                if (s.remoteId != m.arg0) return
                // A full inbox means the TV wrote past the window it was given.
                val r = s.inbox.trySend(m.payload)
                // A closed inbox means the stream was closed locally; that frame is dropped rather
                // than treated as a flow-control breach.
                if (!r.isSuccess && !r.isClosed) {
                    throw protocolError("the TV ignores flow control on stream ${m.arg1}")
                }
            }
            0x4e45504f -> { // OPEN
                // The TV opened a service toward us; we offer none, so refuse it with CLSE.
                scope.launch { sendQuietly(0x45534c43, 0, m.arg0) }
            }
            0x59414b4f -> { // OKAY
                val opening = pendingOpens.remove(m.arg1)
                if (opening != null) {
                    // remoteId is set before the stream enters streams and before opened
                    // completes, so WRTE checks and writers see it.
                    opening.remoteId = m.arg0
                    streams[m.arg1] = opening
                    opening.opened.complete(Unit)
                } else {
                    // An OKAY for a live stream goes to that stream; ids in neither map are
                    // dropped.
                    streams[m.arg1]?.onOkay()
                }
            }
            else -> throw protocolError("unknown command")
        }
    }

    /** Completes a pending open that the TV refused with CLSE. */
    private class OpenRefused : Exception()

    /**
     * Open a service stream. Classifies the [AdbService] to its on-wire string.
     * Throws if the TV refuses it.
     */
    suspend fun openStream(service: AdbService): AdbStream {
        closedError.get()?.let { throw AdbException(it) }
        val destination = serviceString(service)
        val stream = StreamImpl(this, nextLocalId.incrementAndGet())
        /**
         * Registered before OPEN is written, so an OKAY or CLSE arriving right after the write
         * finds it.
         */
        pendingOpens[stream.localId] = stream
        try {
            // OPEN payload is the service line plus its trailing NUL.
            val bytes = destination.toByteArray(Charsets.UTF_8)
            // copyOf pads with one zero byte: "sync:" is sent as 6 bytes.
            send(0x4e45504f, stream.localId, 0, bytes.copyOf(bytes.size + 1))
            stream.opened.await()
        } catch (e: OpenRefused) {
            pendingOpens.remove(stream.localId)
            throw protocolError("the TV refused to open ${describe(service)}")
        } catch (t: Throwable) {
            pendingOpens.remove(stream.localId)
            stream.close() // a cancelled/failed open still frees its local id
            throw t
        }
        return stream
    }

    /**
     * The on-wire service string for an [AdbService]. A shell needs the `shell_v2` feature
     * and a streamed install the `cmd` feature; both are checked before OPEN.
     */
    private fun serviceString(service: AdbService): String = when (service) {
        is AdbService.ShellV2 -> {
            // A missing shell_v2 is reported as its own error, not as a protocol error.
            if ("shell_v2" !in features) throw AdbException(AdbError.Transport.NoShellV2)
            "shell,v2,raw:${service.line.text}"
        }
        AdbService.Sync -> "sync:"
        is AdbService.ExecInstall -> {
            if ("cmd" !in features) throw protocolError("the TV has no cmd service for a streamed install")
            // Size must be 1..209,715,200 bytes (200 MiB); zero or negative sizes fail before
            // OPEN.
            if (service.size !in 1..MAX_INSTALL_BYTES) throw protocolError("install size out of range")
            "exec:cmd package install -S ${service.size}"
        }
        AdbService.Ping -> "exec:echo"
    }

    private fun describe(service: AdbService): String = when (service) {
        is AdbService.ShellV2 -> "a shell"
        AdbService.Sync -> "sync"
        is AdbService.ExecInstall -> "a streamed install"
        AdbService.Ping -> "the keepalive"
    }

    /** Frame and send one message. Writes are serialised; a write failure closes the session. */
    suspend fun send(command: Int, arg0: Int, arg1: Int, payload: ByteArray = FrameCodec.EMPTY, off: Int = 0, len: Int = payload.size) {
        closedError.get()?.let { throw AdbException(it) }
        // Encoding happens outside the lock, so only the socket write is serialised.
        val frame = FrameCodec.encode(command, arg0, arg1, payload, off, len)
        writeMutex.withLock {
            try {
                // Finish the write even if the caller is cancelled; the cancellation is
                // honoured once the lock is released.
                withContext(NonCancellable) {
                    socket.write(frame, 0, frame.size)
                    socket.flush()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Exception) {
                // A failed write leaves the framing unknown, so the session is done.
                fail(AdbError.Transport.Closed)
                throw AdbException(AdbError.Transport.Closed)
            }
        }
        coroutineContext.ensureActive()
    }

    /** Best-effort control frame whose write failure [fail]s the session. */
    suspend fun sendQuietly(command: Int, arg0: Int, arg1: Int) {
        try {
            send(command, arg0, arg1)
        } catch (e: AdbException) { /* the session is already failed */ }
    }

    /** Best-effort CLSE for a local-close, run off the caller's thread. */
    fun closeRemote(localId: Int, remoteId: Int) {
        // Once closed, the scope is cancelled and the launch would not run.
        if (isClosed) return
        scope.launch { sendQuietly(0x45534c43, localId, remoteId) }
    }

    /** The failure to surface when a stream is gone: the session's close reason, else a protocol error. */
    fun streamGone(): AdbException =
        closedError.get()?.let { AdbException(it) }
            ?: protocolError("the TV closed the stream")

    /** Fail the whole session: idempotent, sticky, wakes the pump, fails every live stream. */
    fun fail(error: AdbError) {
        // Only the first caller gets past this compareAndSet, so the teardown below runs once and
        // the first reason is the one every later reader sees.
        if (!closedError.compareAndSet(null, error)) return
        runCatching { socket.close() } // kicks a blocked read
        // Streams are failed only after closedError is set, so a send() made from a stream's
        // failure path throws instead of writing.
        streams.values.forEach { it.onFail(error) }
        streams.clear()
        pendingOpens.values.forEach { it.onFail(error) }
        pendingOpens.clear()
        closeHandlers.forEach { h -> runCatching { h(error) } }
        scope.cancel()
    }

    /** Closes the session with [AdbError.Transport.Closed]. */
    suspend fun close() {
        // If the session already failed, the earlier reason is kept.
        fail(AdbError.Transport.Closed)
    }

    companion object {
        const val INBOX_CAPACITY = 4

        /** Largest exec:cmd install [openStream] will request. */
        const val MAX_INSTALL_BYTES = 200L * 1024 * 1024

        /**
         * Bound on each handshake step until our public key is offered; after that each
         * step waits up to the `firstAuthTimeoutMs` given to [open].
         */
        const val HANDSHAKE_STEP_TIMEOUT_MS = 5_000L

        /**
         * Run the handshake on [socket], then start the pump in a supervisor scope derived
         * from the caller's context without its job. The socket is closed if this fails.
         *
         * @throws AdbException if the handshake fails; [onAwaitingAllow] is called once the
         *   TV is asked to trust our key.
         */
        suspend fun open(
            socket: AdbSocket,
            signer: AdbSigner,
            tls: TlsUpgrader?,
            onAwaitingAllow: suspend (publicKeyFingerprint: String) -> Unit,
            firstAuthTimeoutMs: Long,
        ): ConnectionCore {
            var sock = socket
            try {
                val (upgraded, banner) = handshake(sock, signer, tls, onAwaitingAllow, firstAuthTimeoutMs)
                // From here sock is the socket the core will own and the catch will close.
                sock = upgraded
                // fail() cancels this scope on connection death without touching the caller's job.
                val core = ConnectionCore(
                    socket = sock,
                    features = banner.features,
                    maxPayload = banner.maxPayload,
                    scope = CoroutineScope(coroutineContext.minusKey(Job) + SupervisorJob()),
                )
                core.start()
                return core
            } catch (t: Throwable) {
                // runCatching keeps a close failure from hiding the original error, including
                // cancellation.
                runCatching { sock.close() }
                throw t
            }
        }

        /** Handshake write: any I/O failure counts as a closed transport. */
        private suspend fun writeFrame(socket: AdbSocket, frame: ByteArray) {
            try {
                socket.write(frame, 0, frame.size)
                socket.flush()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw AdbException(AdbError.Transport.Closed)
            }
        }

        private val EOF = AdbMessage(0, 0, 0, FrameCodec.EMPTY)

        /** Reads one handshake message under [timeoutMs]; classifies the timeout on the caller. */
        private suspend fun readStep(socket: AdbSocket, timeoutMs: Long, awaitingAllow: Boolean): AdbMessage {
            val m = try {
                // readMessage's null means end of stream and is mapped to EOF, so a null here can
                // only mean the timeout expired.
                withTimeoutOrNull(timeoutMs) { FrameCodec.readMessage(socket) ?: EOF }
            } catch (e: AdbException) {
                // AdbExceptions from the codec keep their own reason; other exceptions become
                // Closed.
                throw e
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw AdbException(AdbError.Transport.Closed)
            }
            if (m == null) {
                // Waiting on the user's Allow times out differently from a silent TV.
                throw AdbException(if (awaitingAllow) AdbError.Auth.PendingTooLong else AdbError.Transport.Timeout("auth"))
            }
            // EOF is compared by identity; a real message with command 0 and no payload is not
            // mistaken for it.
            if (m === EOF) throw AdbException(AdbError.Transport.Closed)
            return m
        }

        /**
         * Runs the handshake. Returns (post-TLS socket on the A_STLS path, negotiated banner).
         */
        private suspend fun handshake(
            socket: AdbSocket,
            signer: AdbSigner,
            tls: TlsUpgrader?,
            onAwaitingAllow: suspend (String) -> Unit,
            firstAuthTimeoutMs: Long,
        ): Pair<AdbSocket, Banner> {
            var socket = socket

            // CNXN: protocol version 0x01000000, max payload 1 MiB.
            writeFrame(
                socket,
                FrameCodec.encode(
                    0x4e584e43,
                    0x01000000,
                    0x100000,
                    AdbProtocol.CONNECT_PAYLOAD,
                ),
            )

            var signatureSent = false
            var publicKeySent = false
            while (true) {
                val m = readStep(
                    socket = socket,
                    timeoutMs = if (publicKeySent) firstAuthTimeoutMs else HANDSHAKE_STEP_TIMEOUT_MS,
                    awaitingAllow = publicKeySent,
                )
                when (m.command) {
                    // A CNXN at any step ends the handshake, whether or not AUTH was seen.
                    0x4e584e43 -> return socket to parseBanner(m) // CNXN
                    0x534c5453 -> { // STLS
                        if (tls == null) throw protocolError("the TV requires TLS (STLS), which 0.1 does not support")
                        writeFrame(socket, FrameCodec.encode(0x534c5453, 0x01000000, 0))
                        // From here the TLS socket carries all reads and writes and is the one
                        // returned.
                        socket = tls.upgrade(socket, null)
                    }
                    0x48545541 -> { // AUTH
                        // Type 1 is a token to sign.
                        if (m.arg0 != 1) {
                            throw protocolError("unexpected AUTH type ${m.arg0}")
                        }
                        // Tokens must be exactly 20 bytes.
                        if (m.payload.size != 20) {
                            throw protocolError("AUTH token of ${m.payload.size} bytes")
                        }
                        // The first AUTH token gets a signature; a second token means the
                        // signature was not accepted, so the public key is offered; a third, after
                        // the key was offered, means the key was refused.
                        if (!signatureSent) {
                            val signature = signer.sign(AuthToken(m.payload.copyOf()))
                            // Signatures must be 1..262144 bytes (256 KiB).
                            if (signature.isEmpty() || signature.size > 262144) {
                                throw protocolError("signer returned ${signature.size} bytes")
                            }
                            // Type 2: signature.
                            writeFrame(socket, FrameCodec.encode(0x48545541, 2, 0, signature))
                            signatureSent = true
                        } else if (publicKeySent) {
                            // We already offered our key and the TV still asks: it was refused.
                            throw AdbException(AdbError.Auth.Denied)
                        } else {
                            // Type 3: our public key, NUL-terminated.
                            val key = signer.publicKeyLine.toByteArray(Charsets.US_ASCII)
                            writeFrame(socket, FrameCodec.encode(0x48545541, 3, 0, key.copyOf(key.size + 1)))
                            publicKeySent = true
                            // The TV now shows its Allow dialog; report the key's fingerprint
                            // before waiting on the user.
                            onAwaitingAllow(signer.fingerprint)
                        }
                    }
                    else -> throw protocolError("unexpected ${AdbProtocol.name(m.command)} during the handshake")
                }
            }
        }

        /** Parses the device banner: `device::features=f1,f2,...;maxdata=N`. */
        private fun parseBanner(m: AdbMessage): Banner {
            // Trailing NULs are trimmed so the last value does not carry them.
            val text = m.payload.toString(Charsets.US_ASCII).trimEnd('\u0000')
            // Without "::" the type is empty and is rejected below; "device::features=cmd" gives
            // type "device".
            val type = text.substringBefore("::", missingDelimiterValue = "")
            if (type != "device") {
                throw protocolError("the TV answered as '${type.take(16)}', not as a device")
            }
            val props = text.substringAfter("::").split(';').mapNotNull { kv ->
                val i = kv.indexOf('=')
                // i <= 0 drops entries without '=' or with an empty key; empty values are kept,
                // and "features=" yields no features.
                if (i <= 0) null else kv.substring(0, i) to kv.substring(i + 1)
            }.toMap()

            val features = props["features"]?.split(',')?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
            val peerMax = m.arg1
            // Windows under 4096 are rejected; larger ones are clamped, so a peer offering 4 MiB
            // gets maxPayload 1,048,576.
            if (peerMax < 4096) {
                throw protocolError("the TV advertises a payload window of $peerMax")
            }
            // Never use a payload window above our own 1 MiB.
            return Banner(features = features, maxPayload = minOf(peerMax, 0x100000))
        }

        private class Banner(val features: Set<String>, val maxPayload: Int)
    }
}
