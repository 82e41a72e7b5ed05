/*
 * Checks that opening the dock sheet on HomeScreen and pressing done sends SetDock with the
 * current dock packages in their order.
 */
package tv.garverio.feature.launcher

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.garverio.core.flows.AppChoice
import tv.garverio.core.flows.HomeScreenIntent
import tv.garverio.core.flows.HomeScreenState
import tv.garverio.core.model.PackageName
import tv.garverio.feature.ScreenTest

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : ScreenTest() {
    @Test
    fun dockSheetDoneSetsTheDock() {
        val films = AppChoice(PackageName("com.example.films"), "Films")
        val music = AppChoice(PackageName("com.example.music"), "Music")
        // The dock already holds both apps, so pressing done without changes sends them as they
        // are.
        val state = HomeScreenState(tvName = "Living room TV", dock = listOf(films, music), apps = listOf(films, music))
        val sent = show<HomeScreenIntent> { HomeScreen(state, it, onBack = {}) }
        compose.onNodeWithText(text(R.string.home_row_dock)).performClick()
        // The done button can be below the visible area of the sheet, so it is scrolled into view
        // before the click.
        compose.onNodeWithText(text(R.string.action_done)).performScrollTo().performClick()
        // The intent carries package names only, in dock order.
        assertEquals(listOf(HomeScreenIntent.SetDock(listOf(films.pkg, music.pkg))), sent)
    }
}
