package tv.garverio.core.flows

import java.util.concurrent.CancellationException
import tv.garverio.core.engine.Journal
import tv.garverio.core.engine.RunState
import tv.garverio.core.model.ConnectionState
import tv.garverio.core.model.DebugState
import tv.garverio.core.model.Tv

/**
 * Runs a suspend step and wraps any failure in a [Result], except
 * `CancellationException`, which is rethrown so cancellation propagates.
 */
suspend inline fun <T> attempt(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    Result.failure(e)
}

/**
 * Maps live connection, run and debugging state onto the status chip.
 */
fun chipFor(connection: ConnectionState?, run: RunState?, debugging: DebugState): ChipState =
    when {
        run is RunState.Running || run is RunState.RollingBack || run is RunState.InDoubt -> ChipState.WORKING
        connection is ConnectionState.Connected -> ChipState.CONNECTED
        connection is ConnectionState.AwaitingAllow ||
            connection is ConnectionState.Connecting ||
            connection is ConnectionState.WaitingForBoot -> ChipState.WAITING
        connection is ConnectionState.Reconnecting -> ChipState.WAITING
        debugging == DebugState.OFF -> ChipState.DEBUGGING_OFF
        else -> ChipState.OFFLINE
    }

/**
 * Decides where Start leads: resume an open run, continue an unfinished wizard,
 * manage a known TV, or welcome a new user. TVs are checked most recently seen first.
 */
suspend fun resolveStart(tvs: List<Tv>, journal: Journal): StartDestination {
    val byRecent = tvs.sortedByDescending { it.lastSeenAt }
    for (tv in byRecent) {
        val open = journal.openRuns(tv.id).firstOrNull()
        if (open != null) return StartDestination.ResumeRun(tv.id, open)
    }
    byRecent.firstOrNull { it.wizard != null }?.let { return StartDestination.ContinueSetup(it.id) }
    byRecent.firstOrNull()?.let { return StartDestination.Manage(it.id) }
    return StartDestination.Welcome
}

/** First 12 chars of a key digest, grouped in fours. */
fun keyDigest12(sha: String): String = sha.take(12).chunked(4).joinToString(" ")

/** Last two parts of a fingerprint, upper-cased and joined with `:`. */
fun fingerprintTail(fingerprint: String): String =
    fingerprint.split(*charArrayOf()).takeLast(2).joinToString(":") { it.uppercase() }

/**
 * Whether [text] is a private (RFC 1918) or link-local IPv4 address.
 */
fun isHomeAddress(text: String): Boolean {
    val octets = text.trim().split(*charArrayOf())
        .map { it.takeIf { part -> part.isNotEmpty() && part.length <= 3 && part.all(Char::isDigit) }?.toInt() }
    if (octets.size != 4 || octets.any { it == null || it > 255 }) return false
    val first = octets[0]!!
    val second = octets[1]!!
    return first == 10 ||
        (first == 172 && second in 16..31) ||
        (first == 192 && second == 168) ||
        (first == 169 && second == 254) // 169.254/16 covers the full link-local block
}
