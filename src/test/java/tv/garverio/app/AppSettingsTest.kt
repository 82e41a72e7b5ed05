package tv.garverio.app

import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.garverio.feature.manage.R as Manage
import tv.garverio.stubs.keystore.StandInKeyStore

/** The app settings' Large text and Vibration, through MainActivity with the system's font scale at 1.5. */
@RunWith(RobolectricTestRunner::class)
@Config(fontScale = 1.5f)
class AppSettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /** The stand-in TV, connected and recorded before the start, so the app opens on Manage. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                StandInKeyStore.install()
                standInTv().use {
                    Connected.open(graph)
                    base.evaluate()
                }
            }
        }
    }.around(compose)

    private val graph get() = ApplicationProvider.getApplicationContext<CytApplication>().graph

    /** Only its clicks: the stand-in here is started by [rules]. */
    private val walk = Walk(compose)

    /** The font scale the header's text was laid out with. */
    private fun fontScale(): Float {
        val layout = mutableListOf<TextLayoutResult>()
        compose.onAllNodesWithText("GarveRioTV.AI").fetchSemanticsNodes()[0].config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        return layout[0].layoutInput.density.fontScale
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** The haptic effects the window's views played last (Robolectric keeps one per view). */
    private fun haptics() = views(compose.activity.window.decorView).map { shadowOf(it).lastHapticFeedbackPerformed() }.filter { it != -1 }

    /** Resets the key, which ends with a haptic effect, and waits until the new key is shown. */
    private fun resetKey() {
        val before = graph.signer.fingerprint
        walk.click(walk.string(Manage.string.appsettings_reset_key))
        walk.click(walk.string(Manage.string.appsettings_reset_key_confirm))
        compose.waitUntil(30_000) {
            graph.signer.fingerprint.let { it != before && compose.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.waitForIdle()
    }

    @Test
    fun largeTextAndVibrationFollowTheSettings() {
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("GarveRioTV.AI")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1.5f, fontScale())
        compose.onNodeWithContentDescription(walk.string(Manage.string.manage_settings_cd)).performClick()
        walk.click(walk.string(Manage.string.appsettings_large_text))
        compose.waitUntil(10_000) { fontScale() == 1f }

        walk.click(walk.string(Manage.string.appsettings_haptics))
        resetKey()
        assertEquals(emptyList<Int>(), haptics())
        walk.click(walk.string(Manage.string.appsettings_haptics))
        resetKey()
        assertEquals(listOf(HapticFeedbackConstants.CONFIRM), haptics())
    }
}
