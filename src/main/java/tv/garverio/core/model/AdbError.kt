package tv.garverio.core.model

/**
 * Closed hierarchy of ADB failures: transport, auth, non-zero exit, device and policy errors.
 */
sealed interface AdbError {

    /**
     * Sealed, so a when over Transport can be exhaustive without an else branch; adding a subtype
     * makes such whens stop compiling until the new case is handled.
     */
    sealed interface Transport : AdbError {
        data class Timeout(val phase: String) : Transport
        data object Refused : Transport
        data object Closed : Transport
        data object Unreachable : Transport
        /** Shell v2 not negotiated. */
        data object NoShellV2 : Transport
        data class Protocol(val detail: String) : Transport
    }

    sealed interface Auth : AdbError {
        data object Denied : Auth
        data object PendingTooLong : Auth
        /** The pinned key hash no longer matches the one found. */
        data class TrustChanged(val oldPin: Sha256?, val newPin: Sha256?) : Auth
    }

    /**
     * Data class toString includes exit and stderrHead, and AdbException uses that string as its
     * message.
     */
    data class NonZeroExit(val exit: Int, val stderrHead: String) : AdbError

    sealed interface Device : AdbError {
        data object NotEnoughSpace : Device
        data class InstallFailed(val code: String) : Device
        data object InstallRefusedByFirmware : Device
        data object Busy : Device
    }

    sealed interface Policy : AdbError {
        data class ProtectedPackage(val pkg: PackageName) : Policy
        data class WrongTv(val expected: TvId, val found: TvId) : Policy
        /** Stale state, with the differences found. */
        data class Stale(val diff: List<String>) : Policy
        data class GuardFailed(val step: Int, val reason: String) : Policy
    }
}
