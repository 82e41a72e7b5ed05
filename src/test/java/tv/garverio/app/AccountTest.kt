package tv.garverio.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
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
import tv.garverio.stubs.account.AccountServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("cleanyourtv_ai_account", Context.MODE_PRIVATE)
    private lateinit var server: AccountServer

    @Before fun start() {
        server = AccountServer()
        prefs.edit().putString("baseUrl", server.baseUrl).commit()
    }

    @After fun stop() = server.close()

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun Activity.texts() = views(window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    private fun Activity.button(label: String) = views(window.decorView).filterIsInstance<Button>().first { it.text == label }
    private fun Activity.field() = views(window.decorView).filterIsInstance<EditText>().first()

    private fun waitFor(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test fun signInKeepsTokenAndEmail() {
        val screen = Robolectric.buildActivity(CloudAccountActivity::class.java).setup().get()
        screen.field().setText("viewer@example.com")
        screen.button("Sign in").performClick()
        waitFor { "Signed in as viewer@example.com" in screen.texts() }
        assertFalse(prefs.getString("token", null).isNullOrEmpty())
        assertEquals("viewer@example.com", prefs.getString("email", null))
        assertEquals("acct-1", prefs.getString("accountId", null))
    }

    @Test fun emptyEmailIsRefused() {
        val screen = Robolectric.buildActivity(CloudAccountActivity::class.java).setup().get()
        screen.button("Sign in").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Enter your email address." in screen.texts())
        assertFalse(CloudAccount(context).linked())
    }

    @Test fun announcementsListedFromServer() {
        val screen = Robolectric.buildActivity(AnnouncementsActivity::class.java).setup().get()
        waitFor { "New looks in the library" in screen.texts() }
        assertTrue("Welcome" in screen.texts() && "How to connect" in screen.texts())
    }

    @Test fun supportMessageSentAndListed() {
        CloudAccount(context).signIn("viewer@example.com")
        val screen = Robolectric.buildActivity(SupportChatActivity::class.java).setup().get()
        waitFor { "Support: Please check that the TV and the phone use the same Wi-Fi." in screen.texts() }
        screen.field().setText("Still not found.")
        screen.button("Send").performClick()
        waitFor { "You: Still not found." in screen.texts() }
    }

    @Test fun guideFinishWritesFlag() {
        val screen = Robolectric.buildActivity(ConnectionGuideActivity::class.java).setup().get()
        screen.button("Got it").performClick()
        assertTrue(context.getSharedPreferences("cleanyourtv_ai_guide", Context.MODE_PRIVATE).getBoolean("completed", false))
        assertTrue(screen.isFinishing)
    }
}
