package tv.garverio.app

/** Failures of a library write that the screen explains in their own words. */
sealed class CytError(message: String) : Exception(message) {
    /** The write was sent, but whether the TV carried it out is unknown; a restore can settle it. */
    class WriteExecutionUnknown(message: String = "write outcome unknown") : CytError(message)

    /** The TV's model is not one the write has been verified on, so nothing was written. */
    class ModelNotVerified(message: String = "model not verified") : CytError(message)

    /** The verified write failed its check on the TV. */
    class VerifiedWriteFailed(message: String = "verified write failed") : CytError(message)
}
