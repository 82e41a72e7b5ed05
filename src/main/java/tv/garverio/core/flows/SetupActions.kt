package tv.garverio.core.flows

/**
 * Actions the setup screen sends: intents, back navigation and card
 * dismissal. `back` returns whether it handled the navigation.
 */
interface SetupActions {
    fun intent(intent: SetupIntent)

    /**
     * Return false so the caller applies its own back navigation.
     */
    fun back(): Boolean

    fun dismissCard()
}
