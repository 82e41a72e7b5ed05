/*
 * Base class for Robolectric Compose screen tests. It hosts each screen in a plain
 * ComponentActivity, resolves string resources the way the screen does, builds a minimal Plan, and
 * collects whatever a screen sends. Subclasses either call show with a lambda that passes the send
 * callback on, and then assert on the returned list, or set content themselves with a SetupSent
 * recorder.
 */
package tv.garverio.feature

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.GroupSummary
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.PlanKind
import tv.garverio.core.planner.PlanSummary
import tv.garverio.core.planner.RowSummary
import tv.garverio.ui.design.theme.CytTheme

/** Screens shown in a ComponentActivity, which the package manager learns of first: the manifest declares none. */
abstract class ScreenTest {
    protected val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The outer rule registers the activity with the shadow package manager and then runs the
     * compose rule inside it. Reversing the order would launch an activity the package manager
     * does not know.
     */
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
     * Tests find nodes by the same resource text the screen shows, so changing a string's wording
     * does not break them.
     */
    protected fun text(id: Int, vararg args: Any): String =
        ApplicationProvider.getApplicationContext<Context>().getString(id, *args)

    protected val tvId = TvId("0123456789abcdef")

    /** A plan with no steps whose summary holds [rows] in one group. */
    protected fun plan(vararg rows: RowSummary): Plan {
        val hash = Sha256("0".repeat(64))
        val group = GroupSummary("ads", "Ads", rows.count { it.off }, rows.size, rows.toList())
        return Plan(PlanId("plan-1"), tvId, PlanKind.SETUP, hash, emptyList(), emptyList(),
            PlanSummary(listOf(group), emptyList(), emptyList(), true, false), hash, 0L, "1")
    }

    /** Keeps the setup intents a screen sends. */
    protected class SetupSent : SetupActions {
        val intents = mutableListOf<SetupIntent>()
        override fun intent(intent: SetupIntent) { intents += intent }
        override fun back(): Boolean = true
        override fun dismissCard() = Unit
    }

    /** Shows [content] in the app theme and gives back what it sent, in order. */
    protected fun <T> show(content: @Composable (send: (T) -> Unit) -> Unit): List<T> {
        val sent = mutableListOf<T>()
        compose.setContent { CytTheme { content { sent += it } } }
        return sent
    }
}
