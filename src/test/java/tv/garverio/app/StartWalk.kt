package tv.garverio.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tv.garverio.feature.connect.R as Connect
import tv.garverio.feature.manage.R as Manage
import tv.garverio.feature.setup.R as Setup

/**
 * The start command (README): walks MainActivity from the main shell through connecting the
 * stand-in TV and setting it up to the manage and switched-off screens, writing
 * target/screens/<n>-<screen>.png and one line per screen of what it showed. Surefire skips it
 * unless it is named: `mvn -B test -Dtest=StartWalk -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartWalk {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val walk = Walk(compose)

    @get:Rule
    val rules: TestRule = walk.rules()

    private val dir = File(System.getProperty("screenshotDir") ?: "target", "screens")
    private var n = 0
    /** The shell's own texts (header, buttons, announcement), left out of the later lines. */
    private var shell = emptyList<String>()

    private fun screen(name: String) {
        n += 1
        walk.shot(File(dir, "$n-$name.png"))
        println("$n-$name: " + walk.texts().filterNot { it in shell }.joinToString(" | "))
    }

    @Test
    fun walk() {
        dir.deleteRecursively()
        walk.waitFor(walk.string(Connect.string.welcome_start))
        screen("main")
        shell = walk.texts().takeWhile { it != walk.string(Connect.string.welcome_overline) }
        walk.connect(::screen)
        // Without the pinned launcher APK (README) the setup stops after reading the TV.
        walk.waitFor(walk.string(Setup.string.stop_install_failed_primary), 120_000)
        screen("setup")
        walk.click(walk.string(Setup.string.stop_install_failed_primary))
        walk.waitFor(walk.string(Manage.string.manage_row_switched_off_sub))
        screen("manage")
        walk.click(walk.string(Manage.string.manage_row_switched_off_sub))
        walk.waitFor(walk.string(Manage.string.switchedoff_empty))
        screen("switched-off")
    }
}
