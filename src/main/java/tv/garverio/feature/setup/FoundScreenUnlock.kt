package tv.garverio.feature.setup

import androidx.compose.runtime.MutableState
import tv.garverio.ui.design.ChoiceAccess

/** Vérifie l'accès payant ; un échec de la vérification compte comme non débloqué. */
private suspend fun foundScreenUnlock(unlocked: MutableState<Boolean>) {
    // runCatching catches every Throwable, including cancellation, so any failure stores false.
    val hasAccess = runCatching { ChoiceAccess.checkPaidAccess() }.getOrDefault(false)
    unlocked.value = hasAccess
}
