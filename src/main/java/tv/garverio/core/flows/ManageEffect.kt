/*
 * Defines the closed set of side effects, which are data classes carrying a key, text, name or
 * URL, and two haptic objects with no payload. Because the interface is sealed, a when over it can
 * be exhaustive.
 */
package tv.garverio.core.flows

import tv.garverio.core.model.PackageName

sealed interface ManageEffect {
    data class Navigate(
        val key: String,
    ) : ManageEffect

    data class Share(
        val text: String,
    ) : ManageEffect

    data class Copy(
        val text: String,
    ) : ManageEffect

    data class CreateDocument(
        val suggestedName: String,
    ) : ManageEffect

    data class OpenUrl(
        val url: String,
    ) : ManageEffect

    /**
     * The pkg field defaults to null, so callers can leave it out.
     */
    data class Snackbar(
        val kind: SnackKind,
        val name: String,
        val undo: Boolean,
        val pkg: PackageName? = null,
    ) : ManageEffect

    data object HapticLight : ManageEffect

    data object HapticDouble : ManageEffect
}
