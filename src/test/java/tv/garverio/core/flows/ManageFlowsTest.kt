/*
 * Runs each manage machine once to its result, over a TV that FlowsRig.setUp has taken through the
 * setup machine, switching the adverts off and making the launcher the home. The machines share
 * the single thread of rig.scope. Tests block on a machine's state through rig.await and on its
 * one-shot effects through next, then read the TV's package values and home directly.
 */
package tv.garverio.core.flows

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import tv.garverio.core.flows.FlowsRig.Companion.ADVERTS
import tv.garverio.core.flows.FlowsRig.Companion.STOCK

/** The manage machines, each once to its result, on a stand-in TV set up by the setup machine. */
class ManageFlowsTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Built on first use inside a test, after the rule has made tmp; tearDown builds it too if a
     * test never touched it.
     */
    private val rig by lazy { FlowsRig(tmp.root) }
    private val d get() = rig.manageDeps

    @After
    fun tearDown() = rig.close()

    /**
     * Returns the first effect that passes test within a minute, or throws a
     * TimeoutCancellationException.
     */
    private fun <E> Flow<E>.next(test: (E) -> Boolean): E = runBlocking { withTimeout(60_000) { first(test) } }

    @Test
    fun manageOpensSwitchedOffWherePutBackIsUndone() {
        val tvId = rig.setUp()
        val manage = ManageMachine(d, rig.scope, tvId)
        // setUp leaves two things switched off, the same count that the setup plan reports.
        assertEquals(2, rig.await(manage.state) { !it.loading }.current?.switchedOff)
        manage.dispatch(ManageIntent.Open(ManageSection.SWITCHED_OFF))
        assertEquals(ManageEffect.Navigate("switchedoff/${tvId.value}"), manage.effects.next { true })

        val m = SwitchedOffMachine(d, rig.scope, tvId)
        rig.await(m.state) { s -> s.groups.any { g -> g.rows.any { it.pkg == ADVERTS } } }
        m.dispatch(SwitchedOffIntent.PutBack(ADVERTS))
        // PutBack answers with a snackbar that offers undo; Undo switches the adverts off again
        // and reports that with its own snackbar.
        val snack = m.effects.next { it is ManageEffect.Snackbar } as ManageEffect.Snackbar
        assertEquals(SnackKind.PUT_BACK to true, snack.kind to snack.undo)
        assertEquals(0, rig.pkg(ADVERTS).enabled)
        m.dispatch(SwitchedOffIntent.Undo(ADVERTS))
        assertEquals(SnackKind.SWITCHED_OFF, (m.effects.next { it is ManageEffect.Snackbar } as ManageEffect.Snackbar).kind)
        assertEquals(3, rig.pkg(ADVERTS).enabled)
    }

    @Test
    fun leftoversSwitchesOffWhatCameBack() {
        val tvId = rig.setUp()
        // The TV turned the adverts back on by itself.
        rig.tv.exec("pm enable com.standin.adverts")
        val m = LeftoversMachine(d, rig.scope, tvId)
        assertTrue(rig.await(m.state) { it !is LeftoversState.Checking } is LeftoversState.Found)
        m.dispatch(LeftoversIntent.SwitchOff)
        // Done carries the number of packages switched off, here only the adverts.
        assertEquals(LeftoversState.Done(1), rig.await(m.state) { it is LeftoversState.Done || it is LeftoversState.Failed })
        assertEquals(3, rig.pkg(ADVERTS).enabled)
    }

    @Test
    fun restorePointPutsEverythingBack() {
        val tvId = rig.setUp()
        val m = RestorePointMachine(d, rig.scope, tvId)
        // The preview counts two things to put back, the two that setUp switched off; Confirm is
        // sent before PutEverythingBack.
        m.dispatch(RestorePointIntent.PreviewUndo)
        val preview = rig.await(m.state) { it.phase is RestorePhase.Preview || it.phase == RestorePhase.Failed }.phase as RestorePhase.Preview
        assertEquals(2, preview.preview.thingsBack)
        m.dispatch(RestorePointIntent.Confirm)
        m.dispatch(RestorePointIntent.PutEverythingBack)
        assertTrue(rig.await(m.state) { it.phase is RestorePhase.Finished || it.phase == RestorePhase.Failed }.phase is RestorePhase.Finished)
        assertEquals(0, rig.pkg(ADVERTS).enabled)
        assertEquals("${STOCK.value}/.MainActivity", rig.tv.state.data.home)
    }

    @Test
    fun tvSettingsRenameAndForgetBehindTheGate() {
        val tvId = rig.setUp()
        val m = TvSettingsMachine(d, rig.scope, tvId)
        // The name comes back without its surrounding spaces.
        m.dispatch(TvSettingsIntent.Rename("  Den TV  ", "Den"))
        assertEquals("Den TV" to "Den", rig.await(m.state) { it.name == "Den TV" }.let { it.name to it.room })
        // A refused prompt forgets nothing.
        d.gate.forget(tvId)
        rig.prompts = 0
        rig.refuse = true
        m.dispatch(TvSettingsIntent.Forget)
        // Waits until the refused prompt has happened, then checks that forgetting has ended and
        // the TV is still known.
        runBlocking { withTimeout(60_000) { while (rig.prompts == 0) delay(50) } }
        rig.await(m.state) { !it.forgetting }
        assertTrue(d.tv(tvId) != null)
        rig.refuse = false
        m.dispatch(TvSettingsIntent.Forget)
        assertEquals(ManageEffect.Navigate("home"), m.effects.next { it is ManageEffect.Navigate })
        assertEquals(null, d.tv(tvId))
        // One refused prompt and one passed prompt.
        assertEquals(2, rig.prompts)
    }

    @Test
    fun reportAndAppSettings() {
        val tvId = rig.setUp()
        val report = ReportMachine(d, rig.scope, ReportKind.TV, tvId)
        // The report must be available and must name the TV's model.
        val text = rig.await(report.state) { !it.loading }.also { assertTrue(it.available) }.text
        assertTrue(text.contains("Stand-in TV 55"))
        report.dispatch(ReportIntent.CopyAndOpen)
        // CopyAndOpen emits Copy with the report text first, then an OpenUrl.
        assertEquals(ManageEffect.Copy(text), report.effects.next { true })
        assertTrue((report.effects.next { true } as ManageEffect.OpenUrl).url.isNotEmpty())

        val settings = AppSettingsMachine(d, rig.scope)
        rig.await(settings.state) { it.keyFingerprint.isNotEmpty() }
        settings.dispatch(AppSettingsIntent.SetHaptics(false))
        settings.dispatch(AppSettingsIntent.Ask(AppConfirm.DELETE_EVERYTHING))
        settings.dispatch(AppSettingsIntent.DeleteEverything)
        assertEquals(ManageEffect.Navigate("welcome"), settings.effects.next { it is ManageEffect.Navigate })
        assertTrue(d.tvs.tvs.value.isEmpty())
        // Haptics stays off after DeleteEverything has cleared the TVs, so the app preferences
        // outlive that call.
        assertEquals(false, runBlocking { d.appPrefs.load() }.haptics)
    }
}
