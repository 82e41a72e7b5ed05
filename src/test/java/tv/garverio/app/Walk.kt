package tv.garverio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import tv.garverio.feature.connect.R as Connect
import tv.garverio.stubs.account.AccountServer
import tv.garverio.stubs.keystore.StandInKeyStore
import tv.garverio.stubs.tv.StandInTv
import tv.garverio.stubs.tv.TvData

/**
 * Drives MainActivity through its screens against the stand-ins: the TV on 127.0.0.1:5555 (the
 * port the app connects to) with "allow" off until [allow], and the account server.
 */
class Walk(private val compose: AndroidComposeTestRule<*, *>) {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var tv: StandInTv
    private lateinit var account: AccountServer

    /** Starts the stand-ins before the activity, stops them after. */
    fun rules(): TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                StandInKeyStore.install()
                tv = StandInTv(TvData.load(tvData()), 5555).apply { allowNewKeys = false }.start()
                // The stand-in account server as it is: signed in, unpaid (billing is not rebuilt).
                account = AccountServer()
                context.getSharedPreferences("cleanyourtv_ai_account", Context.MODE_PRIVATE).edit().putString("baseUrl", account.baseUrl).commit()
                CloudAccount(context).signIn("viewer@example.com")
                context.getSharedPreferences("cleanyourtv_ai_guide", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit()
                try {
                    base.evaluate()
                } finally {
                    account.close()
                    tv.close()
                }
            }
        }
    }.around(compose)

    fun string(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** Every text on screen, in every window, in order. */
    fun texts(): List<String> = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes(atLeastOneRootRequired = false)
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        .filter { it.isNotBlank() }.distinct()

    fun waitFor(text: String, timeoutMs: Long = 60_000) {
        compose.waitUntil(timeoutMs) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes(false).isNotEmpty() }
    }

    fun click(text: String) {
        waitFor(text)
        compose.onAllNodes(hasText(text) and hasClickAction()).apply { fetchSemanticsNodes().ifEmpty { error("no button $text") } }[0]
            .run { runCatching { performScrollTo() }; performClick() }
        compose.waitForIdle()
    }

    fun type(value: String) {
        compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes(false).isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(value)
        compose.waitForIdle()
    }

    /**
     * Connects the stand-in through the screens: Start, the typed address, the allow step (the
     * TV's "Allow" tapped, then "Ask again") and the identity check. [screen] is told each step.
     */
    fun connect(screen: (String) -> Unit = {}) {
        click(string(Connect.string.welcome_start))
        type("127.0.0.1")
        screen("connect")
        click(string(Connect.string.address_connect))
        waitFor(string(Connect.string.allow_dont_see))
        screen("allow")
        tv.allowNewKeys = true
        click(string(Connect.string.allow_dont_see))
        click(string(Connect.string.notseen_ask_again))
        waitFor(string(Connect.string.identity_yes))
        screen("identity")
        click(string(Connect.string.identity_yes))
    }

    /** Draws every window of the app, bottom to top, into [file]. */
    fun shot(file: File) {
        compose.waitForIdle()
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        val roots = views.filterIsInstance<View>().filter { it.width > 0 && it.height > 0 }
        val base = roots.firstOrNull() ?: return
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots.forEach { it.draw(canvas) }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private companion object {
        /** A copy of the stand-in's data file, so a run never changes the one in stubs/. */
        fun tvData(): Path = Files.createTempFile("tv", ".json").also {
            Files.copy(TvData.DEFAULT_FILE, it, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
            it.toFile().deleteOnExit()
        }
    }
}
