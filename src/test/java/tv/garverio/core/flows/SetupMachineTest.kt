/*
 * Takes SetupMachine from Welcome through connecting, allowing the key, identity, the plan, the
 * run and the home check to Done against a StandInTv on 127.0.0.1. It also checks a stop-and-undo
 * during the run and an address where no TV answers. Each test builds a fresh machine on the rig's
 * dependencies and waits on its state or extras flow before sending the next intent.
 */
package tv.garverio.core.flows

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import tv.garverio.core.model.Op
import tv.garverio.core.planner.switchOffCount
import tv.garverio.core.flows.FlowsRig.Companion.ADVERTS
import tv.garverio.core.flows.FlowsRig.Companion.STOCK

/** The setup machine against the stand-in TV on 127.0.0.1. */
class SetupMachineTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Built lazily on first use in each test; tearDown closes it.
     */
    private val rig by lazy { FlowsRig(tmp.root) }

    @After
    fun tearDown() = rig.close()

    private fun machine() = SetupMachine(rig.setupDeps, rig.scope, SetupStart.Fresh)

    /** Connect, allow, identity, the plan, the run with its home check, and Done. */
    @Test
    fun setsUpTheStandInFromWelcomeToDone() {
        val m = machine()
        rig.await(m.state) { it is SetupState.Welcome }
        m.intent(SetupIntent.EnterAddress("127.0.0.1"))
        val door = rig.await(m.state) { (it as? SetupState.OpenDoor)?.phase == DoorPhase.IDENTITY } as SetupState.OpenDoor
        // The TV showed the allow prompt for our new key, and named itself.
        assertNotNull(door.fingerprint)
        // The identity appears in extras, not in the state.
        assertEquals("Stand-in TV 55", m.extras.value.identity?.model)
        m.intent(SetupIntent.ConfirmIdentity)
        val found = rig.await(m.state) { it is SetupState.Found } as SetupState.Found
        assertTrue(found.plan.summary.homeScreenPossible)
        m.intent(SetupIntent.Keep(ADVERTS, false))
        // Waits past the Found state that still holds the plan from before Keep.
        val plan = (rig.await(m.state) { it is SetupState.Found && it.plan.steps.any { s -> s.op == Op.Disable(ADVERTS) } } as SetupState.Found).plan
        assertEquals(2, plan.summary.switchOffCount)
        m.intent(SetupIntent.MakeItClean)
        rig.await(m.state) { it is SetupState.Working }
        // Working comes first, then Check once the home switch waits for confirmation.
        rig.await(m.state) { it is SetupState.Check }
        m.intent(SetupIntent.YesISeeIt)
        val done = rig.await(m.state) { it is SetupState.Done } as SetupState.Done
        assertEquals(2, done.summary.switchedOff)
        assertTrue(done.summary.homeScreenOn)
        assertEquals(3, rig.pkg(ADVERTS).enabled)
        // The launcher from the pin is now the home.
        assertEquals("${Launcher.pkg.value}/.MainActivity", rig.tv.state.data.home)
    }

    /** Stop and undo while the run works puts the TV back as it was. */
    @Test
    fun stopAndUndoDuringTheRunPutsItBack() {
        val m = machine()
        m.intent(SetupIntent.EnterAddress("127.0.0.1"))
        rig.await(m.state) { (it as? SetupState.OpenDoor)?.phase == DoorPhase.IDENTITY }
        m.intent(SetupIntent.ConfirmIdentity)
        rig.await(m.state) { it is SetupState.Found }
        m.intent(SetupIntent.Keep(ADVERTS, false))
        rig.await(m.state) { it is SetupState.Found && it.plan.steps.any { s -> s.op == Op.Disable(ADVERTS) } }
        m.intent(SetupIntent.MakeItClean)
        // Caught while the TV settles after switching the adverts off.
        rig.await(m.state) { it is SetupState.Working && it.run.plan.steps[it.run.step].op is Op.Settle }
        assertEquals(3, rig.pkg(ADVERTS).enabled)
        m.intent(SetupIntent.StopAndUndo)
        val stopped = rig.await(m.state) { it is SetupState.Stopped } as SetupState.Stopped
        // UNDONE means the adverts are back at 0 and the stock home is restored.
        assertEquals(StopCase.UNDONE, stopped.card.case)
        assertEquals(0, rig.pkg(ADVERTS).enabled)
        assertEquals("${STOCK.value}/.MainActivity", rig.tv.state.data.home)
    }

    /** An address where no TV answers ends on the TV-not-found card. */
    @Test
    fun anAddressWithNoTvEndsOnTheNotFoundCard() {
        val m = machine()
        m.intent(SetupIntent.EnterAddress("127.0.0.2"))
        // Not found shows as a card in extras while the state stays at Welcome; its secondary text
        // equals the key's res because the rig's copy returns keys unchanged.
        val card = rig.await(m.extras) { it.card != null }.card!!
        assertEquals(StopCase.TV_NOT_FOUND, card.case)
        assertEquals(CopyKey.STOP_TV_NOT_FOUND_SECONDARY.res, card.secondary)
        assertTrue(m.state.value is SetupState.Welcome)
    }
}
