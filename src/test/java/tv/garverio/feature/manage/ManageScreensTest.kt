/*
 * Checks each manage screen by building its state directly, clicking one control, and asserting on
 * the single intent sent. The screens covered are the main manage screen, switched-off apps,
 * leftovers, TV settings and report.
 */
package tv.garverio.feature.manage

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.garverio.core.flows.ChipState
import tv.garverio.core.flows.LeftoversIntent
import tv.garverio.core.flows.LeftoversState
import tv.garverio.core.flows.ManageIntent
import tv.garverio.core.flows.ManageSection
import tv.garverio.core.flows.ManageState
import tv.garverio.core.flows.OffGroup
import tv.garverio.core.flows.OffRow
import tv.garverio.core.flows.ReportIntent
import tv.garverio.core.flows.ReportKind
import tv.garverio.core.flows.ReportState
import tv.garverio.core.flows.SwitchedOffIntent
import tv.garverio.core.flows.SwitchedOffState
import tv.garverio.core.flows.TvCard
import tv.garverio.core.flows.TvSettingsIntent
import tv.garverio.core.flows.TvSettingsState
import tv.garverio.core.model.DebugState
import tv.garverio.core.model.Level
import tv.garverio.core.model.PackageName
import tv.garverio.feature.ScreenTest

@RunWith(RobolectricTestRunner::class)
class ManageScreensTest : ScreenTest() {
    private val pkg = PackageName("com.example.ads")

    @Test
    fun sectionRowsOpenTheirSections() {
        // A single connected card with the shared tvId, also marked as selected, so the manage
        // screen shows its section rows.
        val card = TvCard(tvId, "Living room TV", null, true, 0L, Level.SIMPLE, ChipState.CONNECTED, null, 2, listOf("Films"), null, DebugState.ON)
        val sent = show<ManageIntent> { ManageScreen(ManageState(cards = listOf(card), selected = tvId, loading = false), it) }
        // mapOf keeps insertion order, so clicking the keys in order should produce Open intents
        // in the same order as the values.
        val rows = mapOf(
            R.string.manage_row_home to ManageSection.HOME_SCREEN,
            R.string.manage_row_cards to ManageSection.MODULES,
            R.string.manage_row_leftovers to ManageSection.LEFTOVERS,
            R.string.manage_row_restore to ManageSection.RESTORE_POINT,
            R.string.manage_row_tvsettings to ManageSection.TV_SETTINGS,
        )
        // Each row is scrolled into view first, because the lower ones can be off screen.
        rows.keys.forEach { compose.onNodeWithText(text(it)).performScrollTo().performClick() }
        assertEquals(rows.values.map { ManageIntent.Open(it) }, sent)
    }

    @Test
    fun switchedOffRowPutsItsAppBack() {
        // One group with one row, so exactly one put-back button exists to click.
        val state = SwitchedOffState(groups = listOf(OffGroup("ads", "Ads", listOf(OffRow(pkg, "Ads", null, true)))), loading = false, count = 1)
        val sent = show<SwitchedOffIntent> { SwitchedOffScreen(state, it, onBack = {}) }
        compose.onNodeWithText(text(R.string.switchedoff_put_back)).performClick()
        assertEquals(listOf(SwitchedOffIntent.PutBack(pkg)), sent)
    }

    @Test
    fun leftoversSwitchOff() {
        // plan() with no rows is enough here. The screen only needs a plan to send SwitchOff.
        val sent = show<LeftoversIntent> { LeftoversScreen(LeftoversState.Found(listOf("Old app"), plan()), it, onBack = {}) }
        compose.onNodeWithText(text(R.string.leftovers_switch_off)).performClick()
        assertEquals(listOf(LeftoversIntent.SwitchOff), sent)
    }

    @Test
    fun tvSettingsRenameSendsTheTypedName() {
        val sent = show<TvSettingsIntent> { TvSettingsScreen(TvSettingsState(name = "Living room TV", room = "Lounge"), it, onBack = {}) }
        // The node is matched on both editability and its current text, so only the name field is
        // picked and not the room field.
        compose.onNode(hasSetTextAction() and hasText("Living room TV")).performTextReplacement("Den TV")
        compose.onNodeWithText(text(R.string.action_done)).performScrollTo().performClick()
        // The new name is sent with the room unchanged, since only the name was edited.
        assertEquals(listOf(TvSettingsIntent.Rename("Den TV", "Lounge")), sent)
    }

    @Test
    fun reportShare() {
        // The state is loaded and has text to share, so the share button is shown.
        val state = ReportState(ReportKind.TV, loading = false, text = "model: X1", url = "https://example.invalid/r")
        val sent = show<ReportIntent> { ReportScreen(state, it, onBack = {}) }
        compose.onNodeWithText(text(R.string.report_share)).performClick()
        assertEquals(listOf(ReportIntent.Share), sent)
    }
}
