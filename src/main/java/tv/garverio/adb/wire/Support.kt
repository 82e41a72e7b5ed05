package tv.garverio.adb.wire

import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException

/** A protocol violation by the TV, as the exception callers throw. */
fun protocolError(detail: String): AdbException = AdbException(AdbError.Transport.Protocol(detail))

/** Which keystore path backs the ADB key. */
enum class KeyBacking { STRONGBOX, TEE, WRAPPED_SOFTWARE }

/** The outcome of [selfTest]. */
sealed interface SignerSelfTest {
    data object Pass : SignerSelfTest
    data class Fail(val reason: String) : SignerSelfTest
}
