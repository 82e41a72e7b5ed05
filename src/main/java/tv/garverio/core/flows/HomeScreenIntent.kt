/*
 * Sealed set of home screen actions: SetDock and SetTheme carry data (a package list and a theme
 * id), the rest are singletons, so a when over them can be exhaustive.
 */
package tv.garverio.core.flows

import tv.garverio.core.model.PackageName

sealed interface HomeScreenIntent {
    data class SetDock(val dock: List<PackageName>) : HomeScreenIntent
    data object PreviewStock : HomeScreenIntent
    data object UseStock : HomeScreenIntent
    data object CancelPreview : HomeScreenIntent
    data object PreviewUpdate : HomeScreenIntent
    data object UpdateHomeScreen : HomeScreenIntent
    data object RestoreMine : HomeScreenIntent
    data object RunSetupAgain : HomeScreenIntent
    data object HelpAddTv : HomeScreenIntent
    data class SetTheme(val id: String) : HomeScreenIntent
}
