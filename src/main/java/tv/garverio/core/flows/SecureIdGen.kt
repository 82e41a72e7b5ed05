/*
 * Makes run tokens as 16 lowercase hex digits from eight random bytes, and plan ids as ten time
 * characters followed by sixteen random ones.
 */
package tv.garverio.core.flows

import java.security.SecureRandom
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.RunToken
import tv.garverio.core.store.Clock
import tv.garverio.core.store.IdGen

/**
 * Production [IdGen]: cryptographic randomness plus the injected [Clock].
 */
class SecureIdGen(
    private val clock: Clock,
    private val random: SecureRandom = SecureRandom(),
) : IdGen {
    override fun runToken(): RunToken {
        val b = ByteArray(8)
        random.nextBytes(b)
        // Each byte formats as two hex digits, negatives as unsigned, so -1 gives ff.
        return RunToken(b.joinToString("") { "%02x".format(it) })
    }

    override fun planId(): PlanId {
        val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ" // Crockford base32
        val sb = StringBuilder(26)
        var t = clock.nowMs()
        val time = CharArray(10)
        // Fills from the end, so only the low 50 bits of the time are kept, most significant
        // first.
        for (i in 9 downTo 0) {
            time[i] = alphabet[(t and 0x1F).toInt()]
            t = t ushr 5
        }
        sb.append(time)
        repeat(16) { sb.append(alphabet[random.nextInt(32)]) }
        return PlanId(sb.toString())
    }
}
