package tv.garverio.feature.setup

/** Horloge système utilisée par l'écran de vérification. */
private object CheckScreenTime : () -> Long {
    /**
     * Wall-clock milliseconds since the Unix epoch; jumps if the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
