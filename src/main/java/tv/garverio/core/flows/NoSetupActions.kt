package tv.garverio.core.flows

/** The do-nothing kit: ignores every intent and never handles back. */
object NoSetupActions : SetupActions {
    override fun intent(intent: SetupIntent) = Unit
    /**
     * Always false, so back is never reported as handled here.
     */
    override fun back(): Boolean = false
    override fun dismissCard() = Unit
}
