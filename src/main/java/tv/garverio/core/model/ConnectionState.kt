/*
 * Models a connection's lifecycle as a closed set of states; being sealed, a when over
 * ConnectionState can cover every case without an else branch.
 */
package tv.garverio.core.model

sealed interface ConnectionState {
    data object Idle : ConnectionState
    data class Connecting(val endpoint: Endpoint, val attempt: Int) : ConnectionState
    data class Connected(val endpoint: Endpoint, val features: Set<String>, val maxPayload: Int) : ConnectionState
    data class AwaitingAllow(val sinceMs: Long, val fingerprint: String) : ConnectionState
    data class WaitingForBoot(val sinceMs: Long, val deadlineMs: Long) : ConnectionState
    /**
     * Holds its AdbError reason, the attempt count and nextAtMs together.
     */
    data class Reconnecting(val reason: AdbError, val attempt: Int, val nextAtMs: Long) : ConnectionState
    data class Failed(val error: AdbError) : ConnectionState
}
