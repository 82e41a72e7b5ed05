/*
 * Checks that removing an installed module takes two steps, a tap on the row's remove button and
 * then a confirm in a sheet, and that only the confirm sends Remove.
 */
package tv.garverio.feature.modules

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.garverio.core.flows.IndexView
import tv.garverio.core.flows.ModuleRow
import tv.garverio.core.flows.ModulesIntent
import tv.garverio.core.flows.ModulesState
import tv.garverio.core.model.Tier
import tv.garverio.feature.ScreenTest

@RunWith(RobolectricTestRunner::class)
class ModulesFlowTest : ScreenTest() {
    @Test
    fun removeAsksThenSendsRemove() {
        // The row is marked installed and its id is "weather", which is the id the Remove intent
        // must carry.
        val row = ModuleRow("weather", "Weather", "The forecast on a card", 1_000_000L, "MIT", Tier.VERIFIED, null, true, null, null)
        // The index is ready and not stale, so the installed list is shown instead of a loading or
        // error state.
        val state = ModulesState(tvName = "Living room TV", index = IndexView.Ready(stale = false), installed = listOf(row))
        val sent = show<ModulesIntent> { ModulesFlow(state, it, onBack = {}, openTab = {}) }
        compose.onNodeWithText(text(R.string.modules_remove)).performClick()
        // The sheet's confirm button reads the same as the row's.
        compose.onAllNodesWithText(text(R.string.modules_remove_confirm)).onLast().performClick()
        // Only one intent was sent, so the first tap only opened the sheet.
        assertEquals(listOf(ModulesIntent.Remove("weather")), sent)
    }
}
