package tv.garverio.core.flows

/** What the setup flow asks the shell to do once: navigate, share, buzz, or ask for a permission. */
sealed interface SetupEffect {
    data class Navigate(val key: String) : SetupEffect
    data class Share(val text: String) : SetupEffect
    data object HapticLight : SetupEffect
    data object HapticFirm : SetupEffect
    data object HapticDouble : SetupEffect
    data object RequestCredential : SetupEffect
    /** A line for the progress notification. */
    data class Notify(val text: String) : SetupEffect
    data object RequestNotificationPermission : SetupEffect
}
