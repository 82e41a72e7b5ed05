package tv.garverio.feature.setup

/** Horloge système utilisée par le parcours de configuration. */
private object SetupFlowTime : () -> Long {
    /**
     * Wall-clock milliseconds since the Unix epoch; jumps if the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
