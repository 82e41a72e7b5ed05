package tv.garverio.core.flows

import tv.garverio.core.model.TvId

/**
 * Starts loading with no cards, so current stays null until cards arrive.
 */
data class ManageState(
    val cards: List<TvCard> = emptyList(),
    val selected: TvId? = null,
    val offline: Boolean = false,
    val reconnecting: Boolean = false,
    val loading: Boolean = true,
    val addOns: Boolean = true,
) {
    // The selected card, or the first card when nothing matching is selected.
    val current: TvCard? get() = cards.find { it.id == selected } ?: cards.firstOrNull()
}
