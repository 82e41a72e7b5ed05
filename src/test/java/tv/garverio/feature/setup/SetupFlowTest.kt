/*
 * Drives SetupFlow through its Found, Check, Done and Stopped states, each built directly around a
 * one-row plan. The tests read back the SetupIntents recorded by SetupSent, or the route strings
 * passed to onRoute. ChoiceAccess.checkPaidAccess is global, so @After sets it back after every
 * test.
 */
package tv.garverio.feature.setup

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.garverio.core.engine.RunState
import tv.garverio.core.flows.DoneSummary
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.core.flows.Sheet
import tv.garverio.core.flows.StopCard
import tv.garverio.core.flows.StopCase
import tv.garverio.core.model.Component
import tv.garverio.core.model.Level
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.RunToken
import tv.garverio.core.planner.GuardedSection
import tv.garverio.core.planner.RowSummary
import tv.garverio.feature.ScreenTest
import tv.garverio.ui.design.ChoiceAccess
import tv.garverio.ui.design.theme.CytTheme

@RunWith(RobolectricTestRunner::class)
class SetupFlowTest : ScreenTest() {
    /**
     * One row switched off and not protected, so the plan has something to apply.
     */
    private val plan = plan(RowSummary(PackageName("com.example.ads"), "the ads", "shows ads", off = true, protected = false, whyProtected = null))
    /**
     * JUnit creates a new test instance for each test, so each test starts with an empty recorder.
     */
    private val actions = SetupSent()

    /**
     * The clock always returns 1000 ms, so time-based content does not change between runs.
     */
    private fun flow(state: SetupState, onRoute: (String) -> Unit = {}) = compose.setContent {
        CytTheme { SetupFlow(state, SetupExtras(), actions, nowMs = { 1_000L }, onRoute = onRoute) }
    }

    /**
     * One test grants paid access. Resetting it here keeps that from leaking into later tests in
     * the same process.
     */
    @After
    fun lock() {
        ChoiceAccess.checkPaidAccess = { false }
    }

    @Test
    fun customiseSheetMakesItClean() {
        // The plan isn't one the free policy allows, so the Plus check runs first.
        ChoiceAccess.checkPaidAccess = { true }
        flow(SetupState.Found(tvId, plan, Level.SIMPLE, Sheet.CUSTOMISE))
        compose.onNodeWithText(text(R.string.found_make_clean)).performClick()
        // Waits for the sheet and the Plus check to settle, so both intents are recorded before
        // the assertion.
        compose.waitForIdle()
        // The sheet is closed with Open(null) before MakeItClean is sent, and the assertion
        // requires that order.
        assertEquals(listOf(SetupIntent.Open(null), SetupIntent.MakeItClean), actions.intents)
    }

    @Test
    fun checkYesSendsYesISeeIt() {
        val home = Component(PackageName("com.example.home"), ".Home")
        val section = GuardedSection("home", 0, 0, RunToken("0123456789abcdef"), 60_000L, home, emptySet(), emptyList())
        // The confirm deadline is 61 000 ms, later than the fixed clock value, so the check screen
        // is still open for an answer.
        flow(SetupState.Check(tvId, RunState.AwaitingConfirm(plan, section, 61_000L, null, null), null, listOf("Films")))
        compose.onNodeWithText(text(R.string.check_yes)).performClick()
        assertEquals(listOf(SetupIntent.YesISeeIt), actions.intents)
    }

    @Test
    fun doneOffersTheRestoreOptions() {
        flow(SetupState.Done(tvId, DoneSummary(1, true, 0L, emptyList(), false), null))
        // The restore option sits lower in the Done screen and is scrolled into view before the
        // click.
        compose.onNodeWithText(text(R.string.done_restore_options)).performScrollTo().performClick()
        assertEquals(listOf(SetupIntent.OpenRestore), actions.intents)
    }

    @Test
    fun reportRouteCarriesTheTvIdValue() {
        val routes = mutableListOf<String>()
        flow(SetupState.Stopped(tvId, StopCard(StopCase.STEP_FAILED, "Stopped", "A step failed.", "Try again", null, null))) { routes += it }
        compose.onNodeWithText(text(R.string.stop_report)).performClick()
        // The route is built from a fixed prefix plus the raw TvId value.
        assertEquals(listOf("report/problem/0123456789abcdef"), routes)
    }
}
