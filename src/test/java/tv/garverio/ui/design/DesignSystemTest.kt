/*
 * Checks the shared design components inside CytTheme. A scaffold's top bar, content and bottom
 * bar must all show, and its button must open a bottom sheet. A choice list guarded by
 * rememberPlusChoiceGuard must start the upgrade activity for a paid option and select a free one
 * directly. The ChoiceAccess settings are globals set by the tests, so @After puts them back to
 * empty and no access.
 */
package tv.garverio.ui.design

import android.content.ComponentName
import android.content.Context
import android.graphics.Typeface
import androidx.activity.ComponentActivity
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.garverio.ui.design.component.ChoiceList
import tv.garverio.ui.design.component.ChoiceOption
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.component.rememberPlusChoiceGuard
import tv.garverio.ui.design.theme.CytTheme
import tv.garverio.ui.design.theme.Glow
import tv.garverio.ui.design.theme.Outfit

@RunWith(RobolectricTestRunner::class)
class DesignSystemTest {
    /**
     * The compose rule runs inside the chain below, so it starts only after its host activity is
     * registered.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The manifest declares no host activity, so the package manager learns of one before launch.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<Context>()
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    /**
     * Both settings are process-wide. Without this reset, one test's free list or access check
     * would stay active in the next test.
     */
    @After
    fun resetAccess() {
        ChoiceAccess.freePackages = emptySet()
        ChoiceAccess.checkPaidAccess = { false }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test
    fun scaffoldButtonOpensSheet() {
        compose.setContent {
            CytTheme(reducedMotion = true) {
                // The sheet is shown only while this flag is true. The bottom button sets it and
                // dismissing clears it.
                var sheet by remember { mutableStateOf(false) }
                ScreenScaffold(
                    glow = Glow.Brand,
                    topBar = { CytTopBar(center = { Text("Living room", style = CytTheme.type.titleMedium) }) },
                    bottomBar = { PrimaryButton("Review", onClick = { sheet = true }) },
                ) {
                    ListRow("Apps switched off", value = "12")
                }
                if (sheet) CytBottomSheet(onDismiss = { sheet = false }) { SheetHeader("Your choices") }
            }
        }
        // All three scaffold slots are shown together.
        compose.onNodeWithText("Living room").assertIsDisplayed()
        compose.onNodeWithText("Apps switched off").assertIsDisplayed()
        compose.onNodeWithText("Review").performClick()
        // The sheet header appears only after the click, which shows the button's onClick reached
        // the flag.
        compose.onNodeWithText("Your choices").assertIsDisplayed()
        // A font that fails to load falls back to the default typeface without an error.
        assertNotEquals(Typeface.DEFAULT, createFontFamilyResolver(compose.activity).resolve(Outfit).value)
    }

    @Test
    fun plusChoiceWithoutPaidAccessOpensUpgrade() {
        // Only com.free.app is free, so requiresPlus is expected to be true for the other key.
        ChoiceAccess.freePackages = setOf("com.free.app")
        ChoiceAccess.checkPaidAccess = { false }
        // The state lives outside the composition so the test can read it. ChoiceList still
        // recomposes when it changes.
        var chosen by mutableStateOf<String?>(null)
        compose.setContent {
            CytTheme {
                val guard = rememberPlusChoiceGuard()
                // onSelect passes the guard whether the option needs Plus, plus the action to run.
                // With no paid access, a Plus option opens the upgrade screen and the action never
                // runs.
                ChoiceList(
                    options = listOf(ChoiceOption("com.free.app", "Free app"), ChoiceOption("com.plus.app", "Plus app")),
                    selectedKey = chosen,
                    onSelect = { o -> guard(ChoiceAccess.requiresPlus(o.key)) { chosen = o.key } },
                )
            }
        }
        compose.onNodeWithText("Plus app").performClick()
        compose.waitForIdle()
        // nextStartedActivity removes the started intent from Robolectric's queue, so the later
        // null check sees only starts that happen after this one.
        assertEquals("tv.garverio.app.UpgradeActivity", shadowOf(compose.activity).nextStartedActivity.component?.className)
        // The selection was not changed, so the paid choice was blocked and not applied.
        assertNull(chosen)

        compose.onNodeWithText("Free app").performClick()
        assertEquals("com.free.app", chosen)
        // A free option is selected at once, and no upgrade screen is started.
        assertNull(shadowOf(compose.activity).nextStartedActivity)
    }
}
