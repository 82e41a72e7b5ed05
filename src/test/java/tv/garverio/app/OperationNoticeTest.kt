/*
 * Checks that a plan needing foreground work starts OperationService while its run is still going,
 * and that the service's foreground notification title equals the text on
 * OperationService.Bus.notice. The test connects to a StandInTv on port 5555 and plans a
 * restore-point write from the baseline snapshot. It then starts the run on an IO coroutine and
 * holds the TV's state lock so the run cannot pass its first step while the service and run state
 * are checked.
 */
package tv.garverio.app

import android.app.Notification
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.garverio.android.work.OperationService
import tv.garverio.core.engine.RunState
import tv.garverio.core.flows.OperationNotices
import tv.garverio.core.flows.RunOutcome
import tv.garverio.core.flows.putBytes
import tv.garverio.core.planner.PlanRequest
import tv.garverio.core.planner.PlanResult
import tv.garverio.stubs.keystore.StandInKeyStore
import tv.garverio.stubs.tv.StandInTv

@RunWith(RobolectricTestRunner::class)
class OperationNoticeTest {
    private val app = ApplicationProvider.getApplicationContext<CytApplication>()
    private lateinit var standIn: StandInTv

    @Before fun start() {
        StandInKeyStore.install()
        standIn = standInTv()
    }

    @After fun stop() = standIn.close()

    @Test
    fun noticePostedWhileAForegroundPlanRuns() {
        val graph = app.graph
        val (tv, session, snap) = Connected.open(graph).let { Triple(it.tv, it.session, it.snapshot) }
        val plan = runBlocking(Dispatchers.IO) {
            // Both blobs are stored before planning so the request can refer to them: a minimal
            // JSON body and a note.
            val request = PlanRequest.WriteRestorePoint(graph.blobs.putBytes("{}".toByteArray()), graph.blobs.putBytes("note".toByteArray()))
            (graph.runner.plan(tv, request, snap) as PlanResult.Ok).plan
        }
        assertTrue(OperationNotices.needsForeground(plan))
        val run = CoroutineScope(Dispatchers.IO).async { graph.runner.run(tv, plan, session) }
        // The TV holds its answers while the run is on its first step, so the run stays running.
        synchronized(standIn.state.lock) {
            var started: Intent? = null
            var tries = 0
            // Polls at most 1 000 times, sleeping 10 ms after each empty try (about 10 s in all).
            // Each try idles the main looper so a queued startService call gets recorded.
            while (started == null && tries++ < 1_000) {
                shadowOf(Looper.getMainLooper()).idle()
                started = shadowOf(app).nextStartedService ?: null.also { Thread.sleep(10) }
            }
            assertEquals(OperationService::class.java.name, started?.component?.className)
            assertTrue(graph.engine.runState(tv.id).value is RunState.Running)
            // Robolectric records the start but does not run the service, so the test builds it
            // from the recorded Intent and drives onCreate and onStartCommand to make it post its
            // notification.
            val service = Robolectric.buildService(OperationService::class.java, started).create().startCommand(0, 1).get()
            val shown = shadowOf(service).lastForegroundNotification
            assertEquals(OperationService.Bus.notice.value?.text, shown.extras.getString(Notification.EXTRA_TITLE))
        }
        // The await comes only after the synchronized block ends, because the run needs the lock
        // released to finish; awaiting inside the block would hang.
        assertTrue(runBlocking { run.await() } is RunOutcome.Finished)
    }
}
