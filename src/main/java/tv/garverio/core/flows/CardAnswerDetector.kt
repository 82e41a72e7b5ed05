package tv.garverio.core.flows

import tv.garverio.core.session.TvSession

/**
 * Reports the [CardAnswer] for a package in a [TvSession], or null when it is
 * not known. [unknown] always answers null, so no card state is asserted.
 */
interface CardAnswerDetector {
    suspend fun answer(session: TvSession, pkg: String): CardAnswer?

    companion object {
        // Stateless and ignores both session and pkg, so one shared instance serves every caller.
        val unknown: CardAnswerDetector = object : CardAnswerDetector {
            override suspend fun answer(session: TvSession, pkg: String): CardAnswer? = null
        }
    }
}
