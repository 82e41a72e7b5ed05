/*
 * Defines the closed set of user intents. Select carries a TvId and Open carries a ManageSection,
 * while the other six are singletons with no payload.
 */
package tv.garverio.core.flows

import tv.garverio.core.model.TvId

sealed interface ManageIntent {
    data class Select(
        val tvId: TvId,
    ) : ManageIntent

    data class Open(
        val section: ManageSection,
    ) : ManageIntent

    data object Reconnect : ManageIntent

    data object CleanAgain : ManageIntent

    data object AppSettings : ManageIntent

    data object HelpAddTv : ManageIntent

    data object RefreshThumbnail : ManageIntent

    data object SetUpAnother : ManageIntent
}
