package tv.garverio.core.flows

/** Outcome reported by a [CardAnswerDetector]. */
enum class CardAnswer {
    /**
     * A detector that cannot tell returns null instead of either value.
     */
    SHOWN,
    HIDDEN,
}
