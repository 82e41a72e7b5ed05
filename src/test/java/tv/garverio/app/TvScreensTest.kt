/*
 * Each test opens one view-based TV screen with a "tvId" extra and drives it by searching its view
 * tree for TextViews and Buttons by their text. It then checks both the screen's messages and the
 * StandInTv's state. start() installs the key store, clears LibraryGuard, starts an AccountServer
 * and points the account preferences at it. It also starts a StandInTv, opens a session, and
 * stores a Tv record built from a fresh snapshot. waitFor idles the main looper between polls, so
 * work posted back to the UI reaches the views.
 */
package tv.garverio.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tv.garverio.core.model.DebugState
import tv.garverio.core.model.Endpoint
import tv.garverio.core.model.Level
import tv.garverio.core.model.TrustRecord
import tv.garverio.core.model.Tv
import tv.garverio.core.model.TvId
import tv.garverio.core.session.OpenResult
import tv.garverio.stubs.account.AccountServer
import tv.garverio.stubs.keystore.StandInKeyStore
import tv.garverio.stubs.tv.Comp
import tv.garverio.stubs.tv.StandInTv
import tv.garverio.stubs.tv.TvData

/** The plain-view TV screens against the stand-in TV and the stand-in account server. */
@RunWith(RobolectricTestRunner::class)
class TvScreensTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads the graph the application holds at that moment.
     */
    private val graph get() = (context as CytApplication).graph
    private lateinit var account: AccountServer
    private lateinit var tv: StandInTv
    /**
     * The first 16 hex characters of a SHA-256 over a fixed string. The same id is passed to
     * sessions.open, used as the stored Tv's key, and sent to every screen by open().
     */
    private val tvId = TvId(MessageDigest.getInstance("SHA-256").digest("STV55A0B1C2D3standin".toByteArray())
        .joinToString("") { "%02x".format(it) }.take(16))

    @Before fun start() {
        StandInKeyStore.install()
        // LibraryGuard keeps its busy flag and pending default-home change outside any activity,
        // so both are cleared so that one test's state does not reach the next.
        LibraryGuard.busy.set(false)
        LibraryGuard.defaultHomePending = null
        account = AccountServer()
        // commit() writes at once rather than in the background, so the base URL is set before any
        // screen reads it.
        context.getSharedPreferences("cleanyourtv_ai_account", Context.MODE_PRIVATE).edit().putString("baseUrl", account.baseUrl).commit()
        tv = StandInTv(TvData.load()).start()
        runBlocking {
            // The empty lambda ignores open's progress callback; the cast throws if open does not
            // return Ok, which fails the setup.
            val session = (graph.sessions.open(Endpoint.PlainTcp("127.0.0.1", tv.port), tvId) {} as OpenResult.Ok).session
            // The stored record carries the facts read from this TV, so screens that look up the
            // record see this TV's model and packages.
            val facts = graph.runner.freshSnapshot(session).facts
            graph.tvs.upsert(Tv(tvId, "Living room", null, facts, listOf(Endpoint.PlainTcp("127.0.0.1", tv.port)), null,
                TrustRecord("key", null, 0, null), null, Level.SIMPLE, null, null, 0, DebugState.ON))
        }
    }

    @After fun stop() {
        // Closes the live session for the id, if there is one, before the TV and the account
        // server stop.
        runBlocking { graph.access.live(tvId)?.close() }
        tv.close()
        account.close()
    }

    /**
     * Depth-first, each parent before its children: a group holding two TextViews yields three
     * views.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun View.texts() = views(this).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * first throws when no Button has exactly this label, so a missing button fails the test at
     * once.
     */
    private fun View.button(label: String) = views(this).filterIsInstance<Button>().first { it.text == label }
    private fun Activity.texts() = window.decorView.texts()
    /**
     * The most recently shown AlertDialog, or null before any; callers wait for it or click
     * straight after an action that opens it.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun home() = synchronized(tv.state.lock) { tv.state.data.home }
    /**
     * Bytes of a file in the home app's data folder on the TV; the assertNull checks rely on it
     * giving null when the file is absent.
     */
    private fun overlay(name: String) = tv.state.read("/sdcard/Android/data/com.gathin.tvhome/files/$name")

    /**
     * At most 3 000 rounds of idling plus a 20 ms sleep, about a minute, before an AssertionError.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * setup() takes the activity through create, start and resume, so its first load is already
     * started when this returns.
     */
    private fun <A : Activity> open(type: Class<A>): A =
        Robolectric.buildActivity(type, Intent(context, type).putExtra("tvId", tvId.value)).setup().get()

    /**
     * Neon grid is refused for a signed-in but unpaid account: Apply opens UpgradeActivity and no
     * wallpaper is written. Calm dark then applies its wallpaper, config flag and screensaver, and
     * Restore's undo removes the wallpaper and puts back the earlier screensaver.
     */
    @Test fun libraryAppliesFreeItemRefusesPlusAndRestoreUndoesIt() {
        CloudAccount(context).signIn("viewer@example.com")
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        waitFor { "Library up to date." in library.texts() }
        assertTrue(listOf("Calm dark", "Big tiles", "Clock screensaver", "Neon grid").all { it in library.texts() })

        // The click goes to the title's parent view, the row that holds it.
        views(library.window.decorView).first { it is TextView && it.text == "Neon grid" }.let { (it.parent as View).performClick() }
        waitFor { dialog()?.isShowing == true }
        dialog().window!!.decorView.button("Apply").performClick()
        waitFor { shadowOf(library).peekNextStartedActivity() != null }
        assertEquals(UpgradeActivity::class.java.name, shadowOf(library).nextStartedActivity.component!!.className)
        assertNull(overlay("wallpaper.jpg"))

        views(library.window.decorView).first { it is TextView && it.text == "Calm dark" }.let { (it.parent as View).performClick() }
        val detail = dialog()
        detail.window!!.decorView.button("Apply").performClick()
        // dialog() now returns the confirmation opened by the detail's Apply, not the detail
        // itself.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { "Done." in library.texts() }
        // The wallpaper on the TV must equal the item's bundled asset byte for byte.
        assertTrue(overlay("wallpaper.jpg")!!.contentEquals(context.assets.open("cyt-library/items/calm-dark/wallpaper.jpg").readBytes()))
        assertTrue(JSONObject(String(overlay("config.json")!!)).getBoolean("clock_wallpaper"))
        assertEquals("com.gathin.tvhome/.ClockDream", synchronized(tv.state.lock) { tv.state.data.settings("secure")["screensaver_components"] })

        val restore = open(RestoreActivity::class.java)
        waitFor { restore.window.decorView.button("Undo the last change").isEnabled }
        restore.window.decorView.button("Undo the last change").performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The screen's "Restored." gives way to the refreshed summary at once: wait on the record.
        val record = { runBlocking { LibraryOps(context).records(graph.access.live(tvId)!!) }.getJSONObject(0) }
        // record() reads the first change record again on each poll, until its state is
        // "restored".
        waitFor { record().getString("state") == "restored" }
        assertNull(overlay("wallpaper.jpg"))
        assertEquals("com.google.android.backdrop/.Backdrop", synchronized(tv.state.lock) { tv.state.data.settings("secure")["screensaver_components"] })
    }

    /**
     * Robolectric shows no file picker, so receiveResult returns the Intent the screen started
     * with a temp file's Uri, as if the user had picked it.
     */
    @Test fun restoreSavesACopy() {
        val screen = open(RestoreActivity::class.java)
        val file = File.createTempFile("restore", ".zip").apply { deleteOnExit() }
        screen.window.decorView.button("Save a copy").performClick()
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Waits for either message so that a failed save shows up as an assertion below rather
        // than a timeout.
        waitFor { listOf("File saved.", "Could not save the file.").any { it in screen.texts() } }
        assertTrue("File saved." in screen.texts())
        val names = ZipFile(file).use { zip -> zip.entries().toList().map { it.name } }
        // containsAll lets the bundle hold more entries than these four.
        assertTrue(names.containsAll(listOf("manifest.json", "snapshot.json", "changes.json", "restore.sh")))
    }

    /**
     * Begin and its confirmation switch the TV's home and leave the screen waiting; Keep it must
     * end the countdown without changing home back.
     */
    @Test fun defaultHomeCountdownConfirms() {
        val screen = open(DefaultHomeActivity::class.java)
        waitFor { screen.window.decorView.button("Begin").isEnabled }
        screen.window.decorView.button("Begin").performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { "Waiting for your answer…" in screen.texts() }
        assertEquals("com.gathin.tvhome/.MainActivity", home())
        screen.window.decorView.button("Keep it").performClick()
        waitFor { "The new home screen is kept." in screen.texts() }
        // Keeping the change must leave no process on the TV whose command line names the
        // rollback.
        assertTrue(tv.state.processes().none { "cleanyourtv-rollback" in it.cmdline })
        assertEquals("com.gathin.tvhome/.MainActivity", home())
    }

    @Test fun defaultHomeExpiryReverts() {
        // The change is begun directly through LibraryOps, and the phone's saved deadline is then
        // forced into the past, so opening the screen should revert home.
        runBlocking { LibraryOps(context).beginDefaultHome(graph.access.live(tvId)!!, null) }
        assertEquals("com.gathin.tvhome/.MainActivity", home())
        // The phone's deadline has passed (the TV's own watchdog has not run out yet).
        val stored = File(context.noBackupFilesDir, "").listFiles()!!.single { it.name.startsWith("studio-library-") && it.name.endsWith(".json") }
        // Rewrites only pending.deadlineMs in the saved JSON; the rest of the file is kept as
        // read.
        stored.writeText(JSONObject(stored.readText()).also { it.getJSONObject("pending").put("deadlineMs", 0L) }.toString())
        val screen = open(DefaultHomeActivity::class.java)
        waitFor { "Cancelled. Nothing changed." in screen.texts() }
        assertEquals("com.google.android.tvlauncher/.MainActivity", home())
    }

    @Test fun inventoryListsAppsWithDisabledState() {
        val screen = open(TvAppInventoryActivity::class.java)
        val list = views(screen.window.decorView).filterIsInstance<ListView>().single()
        // Waits until the adapter holds more than two items; mapNotNull then drops any item that
        // is not a TvInventoryPolicy.Row.
        waitFor { list.adapter.count > 2 }
        val rows = (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it) as? TvInventoryPolicy.Row }.associateBy { it.pkg }
        assertEquals(true, rows.getValue("com.google.android.tungsten.setupwraith").disabled)
        assertEquals(false, rows.getValue("org.videolan.vlc").disabled)
    }

    @Test fun remoteSettingsOpenOrFailed() {
        // The first open must leave the TV's settings activity resumed.
        val opened = open(TvRemoteSettingsActivity::class.java)
        waitFor { "The settings are open on the TV." in opened.texts() }
        assertEquals("com.android.tv.settings/.MainSettings", synchronized(tv.state.lock) { tv.state.data.resumed })
        // A TV whose settings app answers no settings intent.
        synchronized(tv.state.lock) {
            // Replaces the settings package's first activity with one whose only filters are MAIN
            // and DEFAULT, so the second open must report failure.
            tv.state.data.pkg("com.android.tv.settings")!!.activities[0] =
                Comp(".MainSettings", listOf("android.intent.action.MAIN", "android.intent.category.DEFAULT"))
        }
        val failed = open(TvRemoteSettingsActivity::class.java)
        waitFor { "Could not open the settings on the TV." in failed.texts() }
    }
}
