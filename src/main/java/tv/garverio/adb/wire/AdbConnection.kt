package tv.garverio.adb.wire

import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException

/**
 * An established adb connection over which streams are opened.
 */
class AdbConnection private constructor(
    private val core: ConnectionCore,
) {
    val features: Set<String>
        get() = core.features

    val maxPayload: Int
        get() = core.maxPayload

    @Throws(AdbException::class)
    suspend fun openStream(service: AdbService): AdbStream = core.openStream(service)

    suspend fun close() {
        core.close()
    }

    /**
     * Read the `ping` stream until EOF, then return; the stream is closed on
     * every path.
     */
    suspend fun ping() {
        val ping = openStream(AdbService.Ping)
        try {
            // Ends only when read returns null. An exception propagates after the stream is closed.
            while (ping.read() != null) {
                // contents are discarded
            }
        } finally {
            ping.close()
        }
    }

    val isClosed: Boolean
        get() = core.isClosed

    fun invokeOnClose(handler: (AdbError) -> Unit) = core.invokeOnClose(handler)

    companion object {
        // The constructor is private, so this is the only way to get a connection, and every
        // member delegates to the core built here. The first AUTH wait defaults to 120 000 ms, two
        // minutes.
        suspend fun open(
            socket: AdbSocket,
            signer: AdbSigner,
            tls: TlsUpgrader?,
            onAwaitingAllow: suspend (String) -> Unit,
            firstAuthTimeoutMs: Long = 120_000,
        ): AdbConnection = AdbConnection(
            ConnectionCore.open(socket, signer, tls, onAwaitingAllow, firstAuthTimeoutMs),
        )
    }
}
