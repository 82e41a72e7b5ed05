package tv.garverio.feature.setup

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState

/**
 * Fait défiler l'élément jusqu'à ce qu'il soit visible, une fois qu'il a été placé.
 */
private suspend fun doneScreenBringIntoView(
    bring: BringIntoViewRequester,
    placed: MutableState<Boolean>,
) {
    // Does nothing while placed is false; the caller must call again once placement happens.
    if (placed.value) bring.bringIntoView()
}
