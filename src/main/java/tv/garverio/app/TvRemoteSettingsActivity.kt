/*
 * Opens the settings screen on a connected TV by running shell commands through its live session,
 * then shows how that went. onCreate builds a simple vertical layout, then calls open() at once,
 * and the retry button calls open() again. open() refuses to start unless the TV id is valid, its
 * session is live and matches, and nothing else is busy. The command runs on the IO dispatcher
 * while a session hold is kept open, and the status text is set on the main thread afterwards. The
 * retry button's enabled state doubles as the in-flight flag, and onDestroy cancels any running
 * work.
 */
package tv.garverio.app

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.garverio.core.engine.RunState
import tv.garverio.core.model.ShellLine
import tv.garverio.core.model.TvId
import tv.garverio.core.session.ExecSpec

/**
 * Asks the connected TV, over its live shell session, to open its settings
 * screen and reports the outcome.
 */
class TvRemoteSettingsActivity : Activity() {
    /**
     * Casts the application on every access, so the activity must run under CytApplication or this
     * throws.
     */
    private val graph get() = (application as CytApplication).graph
    /**
     * Uses the main dispatcher so launched code can update the views directly, and SupervisorJob
     * keeps one failed launch from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var status: TextView
    private lateinit var retry: Button

    override fun attachBaseContext(base: Context) {
        // Wraps the context before the activity loads resources, so the strings below follow the
        // app's language.
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts dp sizes to pixels, for example 24 dp at density 2.0 becomes 48 px.
        val dp = resources.displayMetrics.density
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * dp).toInt(), (32 * dp).toInt(), (24 * dp).toInt(), (24 * dp).toInt())
            setBackgroundColor(StudioStyle.background)
        }
        body.addView(TextView(this).apply {
            setText(R.string.cyt_ai_tv_settings_title)
            textSize = 25f
            setTextColor(StudioStyle.ink)
            StudioStyle.title(this)
        })
        status = TextView(this).apply {
            textSize = 17f
            setTextColor(StudioStyle.muted)
            setPadding(0, (24 * dp).toInt(), 0, (24 * dp).toInt())
        }
        body.addView(status)
        retry = Button(this).apply {
            setText(R.string.cyt_ai_tv_settings_retry)
            StudioStyle.button(this, primary = true)
            setOnClickListener { open() }
        }
        body.addView(retry)
        body.addView(Button(this).apply {
            setText(android.R.string.ok)
            StudioStyle.button(this, quiet = true)
            setOnClickListener { finish() }
        })
        setContentView(ScrollView(this).apply { addView(body) })
        open()
    }

    private fun open() {
        // A disabled retry button means a request is already running, so this return stops a
        // second launch.
        if (!retry.isEnabled) return
        // A missing or malformed tvId becomes null instead of throwing, and the screen then shows
        // the connect message.
        val id = intent.getStringExtra("tvId")?.let { raw ->
            runCatching { TvId(raw) }.getOrNull()
        }
        val session = id?.let { graph.access.live(it) }
        // The session must be live and belong to the same TV as the requested id.
        if (id == null || session == null || session.tvId != id) {
            status.setText(R.string.cyt_lib_connect)
            return
        }
        if (LibraryGuard.busy.get()) {
            status.setText(R.string.cyt_lib_busy)
            return
        }
        // The launch goes ahead only when the engine is Idle or Finished, and any other run state
        // counts as busy.
        when (graph.engine.runState(id).value) {
            is RunState.Idle, is RunState.Finished -> Unit
            else -> {
                status.setText(R.string.cyt_lib_busy)
                return
            }
        }
        retry.isEnabled = false
        status.setText(R.string.cyt_ai_tv_settings_opening)
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // The hold is taken on the IO thread and always released in the finally block,
                    // even if the launcher throws.
                    val hold = session.hold()
                    try {
                        TvSettingsLauncher { command ->
                            session.exec(
                                ShellLine(command),
                                ExecSpec(8_000L, 6_000L),
                            ).let {
                                TvSettingsLauncher.Reply(
                                    it.exit,
                                    it.stdout,
                                    it.stderr,
                                    it.truncated,
                                )
                            }
                        }.open()
                    } finally {
                        hold.close()
                    }
                }
                // Runs back on the main thread, and REQUESTED means the command was sent but the
                // screen was not confirmed open.
                status.setText(when (result) {
                    TvSettingsLauncher.Result.OPEN -> R.string.cyt_ai_tv_settings_open
                    TvSettingsLauncher.Result.REQUESTED -> R.string.cyt_ai_tv_settings_unconfirmed
                    TvSettingsLauncher.Result.FAILED -> R.string.cyt_ai_tv_settings_failed
                })
            } catch (e: CancellationException) {
                // Rethrown so that cancelling from onDestroy ends the coroutine instead of showing
                // a connection error.
                throw e
            } catch (e: Exception) {
                status.setText(R.string.cyt_ai_tv_settings_connection)
            } finally {
                // Re-enables retry after every outcome, so the user can try again.
                retry.isEnabled = true
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
