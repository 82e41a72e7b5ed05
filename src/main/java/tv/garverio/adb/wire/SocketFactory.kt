package tv.garverio.adb.wire

import tv.garverio.core.model.Endpoint

/** Dials the byte stream an adb connection runs over. */
interface SocketFactory {
    /** Connects to [endpoint] within [timeoutMs]; throws the platform's connect exceptions. */
    suspend fun connect(endpoint: Endpoint, timeoutMs: Long): AdbSocket
}
