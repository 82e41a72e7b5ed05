package tv.garverio.core.flows

/** Where an automatic reconnect stands. */
enum class Reconnect {

    /**
     * Ordinals follow declaration order, so reordering entries changes any ordinal-based
     * comparison or storage.
     */
    TRYING,

    BACK,

    GAVE_UP,
}
