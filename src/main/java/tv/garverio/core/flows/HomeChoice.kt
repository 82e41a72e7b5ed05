package tv.garverio.core.flows

import tv.garverio.core.model.PackageName

/** What the user chose for the new home screen. */
data class HomeChoice(
    val dock: List<PackageName>,
    val themeId: String?,
    val cards: Boolean? = null,
)
