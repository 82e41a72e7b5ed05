package tv.garverio.app

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.garverio.stubs.account.AccountServer
import tv.garverio.stubs.keystore.StandInKeyStore
import tv.garverio.stubs.tv.StandInTv

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var tv: StandInTv
    private lateinit var account: AccountServer
    private val config = "/sdcard/Android/data/com.gathin.tvhome/files/config.json"

    private fun start(plus: Boolean) {
        StandInKeyStore.install()
        tv = standInTv()
        account = object : AccountServer() {
            override fun entitlement(account: JSONObject): JSONObject = JSONObject().put("active", plus)
        }
        context.getSharedPreferences("cleanyourtv_ai_account", Context.MODE_PRIVATE).edit().putString("baseUrl", account.baseUrl).commit()
        CloudAccount(context).signIn("viewer@example.com")
    }

    @After fun stop() { account.close(); tv.close() }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun button(root: View, label: String) = views(root).filterIsInstance<Button>().first { it.text == label }

    private fun waitFor(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** Opens the first item's details and taps Apply on the stand-in TV. */
    private fun apply(): LibraryActivity {
        val screen = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        button(screen.window.decorView, context.getString(R.string.cyt_collection_details)).performClick()
        val detail = ShadowDialog.getLatestDialog()
        button(detail.window!!.decorView, context.getString(R.string.cyt_lib_apply)).performClick()
        return screen
    }

    @Test
    fun appliesALookAndUndoesIt() {
        start(plus = true)
        val connected = Connected.open((context as CytApplication).graph)
        val screen = apply()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog && (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)?.text == context.getString(R.string.cyt_lib_confirm) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val status = views(screen.window.decorView).filterIsInstance<TextView>()
        waitFor { status.any { it.text.startsWith(context.getString(R.string.cyt_lib_applied)) } }
        // The look's config is on the TV, with the wallpaper also shown when the TV is idle.
        assertTrue(tv.exec("cat $config").stdout.contains("\"clock_wallpaper\":true"))
        val ops = LibraryOps(context)
        assertEquals("applied", ops.records(connected.session).getJSONObject(0).getString("state"))
        runBlocking { ops.undo(connected.session) }
        assertEquals(1, tv.exec("cat $config").exit)
        assertEquals("restored", ops.records(connected.session).getJSONObject(0).getString("state"))
    }

    @Test
    fun unpaidAccountIsSentToPlus() {
        start(plus = false)
        Connected.open((context as CytApplication).graph)
        val screen = apply()
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(UpgradeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertFalse(tv.exec("cat $config").exit == 0)
    }
}
