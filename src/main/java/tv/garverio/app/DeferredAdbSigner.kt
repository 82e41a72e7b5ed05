package tv.garverio.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import tv.garverio.adb.wire.AdbSigner
import tv.garverio.adb.wire.AuthToken
import tv.garverio.adb.wire.KeyBacking
import tv.garverio.android.platform.KeystoreAdbSigner

/**
 * Wraps an [AdbSigner] that is created lazily in [scope] and awaited only when
 * it is actually needed.
 */
class DeferredAdbSigner(
    private val scope: CoroutineScope,
    private val create: suspend () -> AdbSigner,
) : AdbSigner {

    /**
     * LAZY: creation does not begin until warmUp, get, or a blocking getter starts it.
     */
    @Volatile private var deferred: Deferred<AdbSigner> = newDeferred()

    private fun newDeferred(): Deferred<AdbSigner> =
        scope.async(start = CoroutineStart.LAZY) { create() }

    /** Get the current deferred signer, replacing a completed-but-failed one. */
    private fun current(): Deferred<AdbSigner> = synchronized(this) {
        var d = deferred
        // Only a failed deferred is replaced. A running or successful one is reused, so concurrent
        // callers share a single creation.
        if (d.isCompleted && d.getCompletionExceptionOrNull() != null) {
            d = newDeferred()
            deferred = d
        }
        d
    }

    /** Start creating the real signer eagerly. */
    fun warmUp() {
        current().start()
    }

    /**
     * Returns the real signer, creating it if needed.
     * If creation threw, the failed Deferred is replaced so the next call retries
     * (the `throw` still propagates — callers see the exception — but the signer
     * is recoverable rather than permanently poisoned).
     */
    suspend fun get(): AdbSigner = current().await()

    /** Non-blocking; returns the signer only if it already completed successfully. */
    fun readyOrNull(): AdbSigner? {
        // Reads the field directly. It never starts creation and never replaces a failed deferred.
        val d = deferred
        if (!d.isCompleted) return null
        if (d.getCompletionExceptionOrNull() != null) return null
        return d.getCompleted()
    }

    /** Blocking fallback: runs in runBlocking if not yet ready. Last resort for sync getters. */
    private fun blocking(): AdbSigner = readyOrNull() ?: runBlocking { get() }

    /**
     * These getters block the calling thread until creation finishes, and rethrow its failure.
     */
    override val publicKeyLine: String get() = blocking().publicKeyLine
    override val fingerprint: String get() = blocking().fingerprint
    override val backing: KeyBacking get() = blocking().backing

    override suspend fun sign(token: AuthToken): ByteArray = get().sign(token)
    override suspend fun reset() = get().reset()

    /** Only the real KeystoreAdbSigner reports provisioning notes; empty if it is not ready. */
    val provisioningNotes: List<String>
        get() = (readyOrNull() as? KeystoreAdbSigner)?.provisioningNotes ?: emptyList()
}
