package tv.garverio.core.flows

/**
 * Capability probe for the screen-lock lever: answers whether the device
 * can keep the screen on.
 */
fun interface ScreenLock {
    /**
     * Being a fun interface, a lambda such as { true } can serve as the probe.
     */
    fun available(): Boolean
}
