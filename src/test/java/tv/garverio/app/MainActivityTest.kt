/*
 * Launches MainActivity under Robolectric with a StandInKeyStore installed, and checks that the
 * first screen shows the header text and the connect feature's welcome button.
 */
package tv.garverio.app

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.garverio.stubs.keystore.StandInKeyStore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The RuleChain makes the key store install the outer rule, so it runs before the compose rule
     * creates the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        StandInKeyStore.install()
        base
    }.around(compose)

    @Test
    fun startsWithHeaderAndConnectScreen() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // waitUntil polls the semantics tree for up to 30 000 ms for the header; the welcome check
        // that follows is a single assertion with no wait of its own.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("GarveRioTV.AI").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(context.getString(tv.garverio.feature.connect.R.string.welcome_start)).assertExists()
    }
}
