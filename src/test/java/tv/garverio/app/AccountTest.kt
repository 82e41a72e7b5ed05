/*
 * Robolectric tests of the account, support, upgrade and guide screens and of the
 * SharedPreferences they write, against a local AccountServer whose base URL is stored before each
 * test. These screens are classic Views, found by walking the decor view tree; MainActivity is
 * checked through the Compose rule instead. waitFor idles the main looper between polls, so posted
 * work runs while a test waits for the server. One test drives SubscriptionEngine directly through
 * reflective proxies that fail on any call they are not given an answer for.
 */
package tv.garverio.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.garverio.core.engine.Engine
import tv.garverio.core.engine.StartRefusal
import tv.garverio.core.engine.StartResult
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.PlanKind
import tv.garverio.core.planner.PlanSummary
import tv.garverio.core.session.TvSession
import tv.garverio.stubs.account.AccountServer
import tv.garverio.stubs.keystore.StandInKeyStore

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each access fetches the prefs again; the tests read back here what sign-in and
     * sign-out stored.
     */
    private val prefs get() = context.getSharedPreferences("cleanyourtv_ai_account", Context.MODE_PRIVATE)
    private lateinit var server: AccountServer

    /**
     * An empty rule launches no activity itself; it only lets a test query the Compose tree of a
     * MainActivity the test starts.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun start() {
        StandInKeyStore.install()
        server = AccountServer()
        // commit writes synchronously, so the base URL is stored before any screen is built.
        prefs.edit().putString("baseUrl", server.baseUrl).commit()
    }

    @After fun stop() = server.close()

    /**
     * Depth-first, with each view listed before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Only shown TextViews count, and Buttons are TextViews too, so their labels appear here as
     * well.
     */
    private fun Activity.texts() = views(window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    /**
     * first throws NoSuchElementException when no button carries the label.
     */
    private fun Activity.button(label: String) = views(window.decorView).filterIsInstance<Button>().first { it.text == label }
    private fun Activity.field() = views(window.decorView).filterIsInstance<EditText>().first()

    /**
     * At most 1500 rounds of idling the main looper then sleeping 20 ms, about 30 s of sleep in
     * all, before the test fails.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test fun signInKeepsTokenAndEmailSignOutShowsSignedOut() {
        val screen = Robolectric.buildActivity(CloudAccountActivity::class.java).setup().get()
        screen.field().setText("viewer@example.com")
        screen.button("Sign in").performClick()
        waitFor { "Signed in as viewer@example.com" in screen.texts() }
        assertFalse(prefs.getString("token", null).isNullOrEmpty())
        assertEquals("viewer@example.com", prefs.getString("email", null))
        // The account id is the one the AccountServer is expected to return for this sign-in.
        assertEquals("acct-1", prefs.getString("accountId", null))
        // MainActivity must show the signed-in email within 30 s, from the same account state.
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(30_000) { compose.onAllNodesWithText("viewer@example.com").fetchSemanticsNodes().isNotEmpty() }
        // Sign-out must clear the token and bring the email field back into view.
        screen.button("Sign out").performClick()
        waitFor { "Not signed in." in screen.texts() && screen.field().isShown }
        assertNull(prefs.getString("token", null))
    }

    @Test fun emptyEmailIsRefused() {
        val screen = Robolectric.buildActivity(CloudAccountActivity::class.java).setup().get()
        // An empty email is refused without any server call: one looper idle is enough, and the
        // account stays unlinked.
        screen.button("Sign in").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Enter your email address." in screen.texts())
        assertFalse(CloudAccount(context).linked())
    }

    @Test fun announcementsListedFromServer() {
        val screen = Robolectric.buildActivity(AnnouncementsActivity::class.java).setup().get()
        // The wait is on one title; the other two are then checked in the same listing.
        waitFor { "New looks in the library" in screen.texts() }
        assertTrue("Welcome" in screen.texts() && "How to connect" in screen.texts())
    }

    @Test fun supportMessageSentAndListed() {
        // Signed in through CloudAccount rather than the screen, so the chat opens with an account
        // already linked.
        CloudAccount(context).signIn("viewer@example.com")
        val screen = Robolectric.buildActivity(SupportChatActivity::class.java).setup().get()
        // The support reply is listed before anything is sent from this screen.
        waitFor { "Support: Please check that the TV and the phone use the same Wi-Fi." in screen.texts() }
        screen.field().setText("Still not found.")
        screen.button("Send").performClick()
        waitFor { "You: Still not found." in screen.texts() }
    }

    /** UpgradeActivity is instrumented so that its clock is the looper's, which the test moves on. */
    @Config(instrumentedPackages = ["tv.garverio.app.UpgradeActivity"])
    @Test fun upgradeBuyOpensCheckoutAndEndsPending() {
        CloudAccount(context).signIn("viewer@example.com")
        val screen = Robolectric.buildActivity(UpgradeActivity::class.java).setup().get()
        screen.button("Get Plus").performClick()
        // nextStartedActivity yields the checkout intent, whose action and full data string are
        // asserted exactly.
        val checkout = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertEquals("https://checkout.example/dashboard?plan=yearly&checkout=start", checkout.dataString)
        // Moves the looper clock on by 11 minutes; the instrumented activity reads that clock, so
        // its pending-payment message comes due without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        waitFor { "The payment is still pending." in screen.texts() }
    }

    /** Answers only the calls named in [answers]; any other call fails the test. */
    private inline fun <reified T> only(vararg answers: Pair<String, Any>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            answers.firstOrNull { method.name.startsWith(it.first) }?.second ?: throw AssertionError("${method.name} called")
        } as T

    @Test fun nonFreePlanRefusedOpensUpgrade() {
        CloudAccount(context).signIn("viewer@example.com")
        val tvId = TvId("0123456789abcdef")
        val hash = Sha256("0".repeat(64))
        val plan = Plan(PlanId("plan-1"), tvId, PlanKind.THEME, hash, emptyList(), emptyList(),
            PlanSummary(emptyList(), emptyList(), emptyList(), true, false), hash, 0L, "1")
        // The engine proxy answers no call, so any call reaching it fails the test, and the
        // refusal must come from SubscriptionEngine itself.
        val engine = SubscriptionEngine(context, only<Engine>())
        // The session proxy answers only methods whose names start with getTvId; start runs on
        // Dispatchers.IO so waitFor can keep idling the main looper meanwhile.
        val result = CoroutineScope(Dispatchers.IO).async { engine.start(plan, only<TvSession>("getTvId" to tvId.value), hash, null) }
        waitFor { result.isCompleted }
        assertEquals(StartResult.Refused(StartRefusal.GATE_REQUIRED), runBlocking { result.await() })
        // The upgrade screen is started through the application context, so the intent is recorded
        // on the Application's shadow.
        assertEquals(UpgradeActivity::class.java.name, shadowOf(context as Application).nextStartedActivity.component?.className)
    }

    @Test fun guideFinishWritesFlag() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // While the guide has not been completed, MainActivity opens the connection guide first.
        assertEquals(ConnectionGuideActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        val screen = Robolectric.buildActivity(ConnectionGuideActivity::class.java).setup().get()
        screen.button("Got it").performClick()
        // Got it stores completed as true in the guide prefs and finishes the screen; a later
        // MainActivity then starts nothing.
        assertTrue(context.getSharedPreferences("cleanyourtv_ai_guide", Context.MODE_PRIVATE).getBoolean("completed", false))
        assertTrue(screen.isFinishing)
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).nextStartedActivity)
    }
}
