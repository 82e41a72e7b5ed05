package tv.garverio.adb.session

import kotlinx.coroutines.withTimeoutOrNull
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException
import java.net.ConnectException
import java.net.SocketTimeoutException

/**
 * Maps connect failures onto the transport errors: refused and timed-out
 * keep their identity; every other connect failure is unreachable.
 */
internal fun classifyConnectFailure(e: Exception): AdbError =
    when (e) {
        is AdbException -> e.error
        is ConnectException -> AdbError.Transport.Refused
        is SocketTimeoutException -> AdbError.Transport.Timeout("connect")
        else -> AdbError.Transport.Unreachable
    }

/**
 * Runs [block] under [ms]; a blown bound is an
 * [AdbError.Transport.Timeout] for [phase]. The result is boxed so a null
 * result is not mistaken for a timeout.
 */
internal suspend fun <T> bounded(ms: Long, phase: String, block: suspend () -> T): T {
    // On timeout, withTimeoutOrNull cancels the block and yields null. Boxing keeps a legitimately
    // null result distinct from that case.
    val boxed = withTimeoutOrNull(ms) { Box(block()) }
        ?: throw AdbException(AdbError.Transport.Timeout(phase))
    // The unwrapped value may itself be null when T is nullable.
    return boxed.value
}

/** Holds a result of [bounded] so a null result is told apart from a timeout. */
private class Box<T>(val value: T)
