package tv.garverio.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.garverio.stubs.keystore.StandInKeyStore
import tv.garverio.stubs.tv.StandInTv

/** The plain-view TV screens: the app inventory and the TV's own settings, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TvScreensTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var tv: StandInTv
    private lateinit var connected: Connected

    @Before fun start() {
        StandInKeyStore.install()
        tv = standInTv()
        connected = Connected.open((context as CytApplication).graph)
    }

    @After fun stop() = tv.close()

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    private fun waitFor(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun <T : android.app.Activity> open(type: Class<T>): T =
        Robolectric.buildActivity(type, Intent(context, type).putExtra("tvId", connected.tv.id.value)).setup().get()

    @Test
    fun inventoryListsTheAppsWithTheirState() {
        tv.exec("pm disable-user --user 0 com.standin.adverts")
        val screen = open(TvAppInventoryActivity::class.java)
        val list = views(screen.window.decorView).filterIsInstance<ListView>().first()
        // The list's header rows come before the apps.
        val apps = (list.adapter as HeaderViewListAdapter).wrappedAdapter
        waitFor { apps.count > 0 }
        val rows = (0 until apps.count).map { apps.getItem(it) as TvInventoryPolicy.Row }
        assertTrue(rows.any { it.pkg == "com.google.android.youtube.tv" && it.disabled == false })
        val adverts = rows.indexOfFirst { it.pkg == "com.standin.adverts" }
        assertTrue(context.getString(R.string.cyt_inventory_disabled) in texts(apps.getView(adverts, null, list)))
    }

    @Test
    fun settingsOpenOnTheTvOrReportFailure() {
        var screen = open(TvRemoteSettingsActivity::class.java)
        waitFor { context.getString(R.string.cyt_ai_tv_settings_open) in texts(screen.window.decorView) }
        assertTrue(tv.exec("dumpsys activity activities").stdout.contains("com.android.tv.settings/.MainSettings"))
        tv.exec("pm disable-user --user 0 com.android.tv.settings")
        screen = open(TvRemoteSettingsActivity::class.java)
        waitFor { context.getString(R.string.cyt_ai_tv_settings_failed) in texts(screen.window.decorView) }
    }
}
