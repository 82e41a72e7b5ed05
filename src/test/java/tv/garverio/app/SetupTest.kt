package tv.garverio.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.garverio.feature.setup.R as Setup

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val walk = Walk(compose)

    @get:Rule
    val rules: TestRule = walk.rules()

    @Test
    fun settingUpThroughTheScreensChangesTheTv() {
        walk.connect()
        // The setup reads the TV, then stops: the pinned launcher APK is not shipped (README).
        walk.waitFor(walk.string(Setup.string.stop_install_failed_primary), 120_000)
        val graph = (walk.context as CytApplication).graph
        // The TV now trusts the phone's key, and the app keeps the TV it read.
        val key = graph.signer.publicKeyLine.substringBefore(' ')
        assertTrue(walk.tv.exec("cat /data/misc/adb/adb_keys").stdout.lines().any { it.startsWith(key) })
        assertEquals("Stand-in TV 55", graph.tvs.tvs.value.single().facts.model)
    }
}
