package tv.garverio.core.probe

import tv.garverio.core.session.TvSession

/** Reads who owns this TV's saved Wi-Fi networks. */
interface SavedWifiOwners {
    /**
     * Only gathers counts and owners. `SavedWifi.verdict` judges them.
     */
    suspend fun savedWifi(session: TvSession): SavedWifi
}
