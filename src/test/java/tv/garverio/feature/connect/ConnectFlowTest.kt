/*
 * Drives ConnectFlow with a Welcome state and a SetupSent recorder. It checks that the start
 * button sends Start, and that the address sheet only enables its connect button once a full
 * address is typed.
 */
package tv.garverio.feature.connect

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.core.flows.Sheet
import tv.garverio.feature.ScreenTest
import tv.garverio.ui.design.theme.CytTheme

@RunWith(RobolectricTestRunner::class)
class ConnectFlowTest : ScreenTest() {
    /**
     * The state has no TVs found yet, is on Wi-Fi and is still searching, so the welcome screen
     * shows its start button.
     */
    private val welcome = SetupState.Welcome(found = emptyList(), onWifi = true, looking = true)

    @Test
    fun welcomeStartSendsStart() {
        val actions = SetupSent()
        compose.setContent { CytTheme { ConnectFlow(welcome, SetupExtras(), actions, onReturning = {}) } }
        compose.onNodeWithText(text(R.string.welcome_start)).performClick()
        assertEquals(listOf(SetupIntent.Start), actions.intents)
    }

    @Test
    fun addressSheetSendsOnlyAFullAddress() {
        val actions = SetupSent()
        // SetupExtras opens the address sheet on top of the welcome state.
        compose.setContent { CytTheme { ConnectFlow(welcome, SetupExtras(sheet = Sheet.ADDRESS), actions, onReturning = {}) } }
        val field = compose.onNode(hasSetTextAction())
        val connect = compose.onNodeWithText(text(R.string.address_connect))
        // The text has three groups of digits plus extra words, and the button stays disabled.
        field.performTextInput("tv 192.168.1")
        connect.assertIsNotEnabled()
        // The typed text is added to what is already there, completing the fourth group.
        field.performTextInput(".20")
        connect.assertIsEnabled().performClick()
        // The words and space are dropped, so the intent carries only the dotted address. The
        // single entry shows that nothing was sent while the address was incomplete.
        assertEquals(listOf(SetupIntent.EnterAddress("192.168.1.20")), actions.intents)
    }
}
