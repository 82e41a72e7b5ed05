/*
 * Shows the support thread held by the account server, built in code, with a box for sending a new
 * message. onResume checks whether the account is linked. If it is, the sign-in button is hidden,
 * the message controls are shown and the thread is loaded. Loading and sending both go through
 * exchange, which calls the server on one background thread and rebuilds the list on the UI thread
 * from the thread the server returns. The send button's enabled flag marks a request in flight, so
 * only one runs at a time.
 */
package tv.garverio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors
import org.json.JSONObject

/** The user's messages to support with the replies the account server holds, and sending one. */
class SupportChatActivity : Activity() {
    /**
     * One worker thread, so server calls run one after another, never in parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var status: TextView
    private lateinit var list: LinearLayout
    private lateinit var message: EditText
    private lateinit var send: Button
    private lateinit var signIn: Button

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts dp values to pixels, e.g. a density of 2.0 turns 24 into 48 px of padding.
        val dp = resources.displayMetrics.density
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * dp).toInt(), (32 * dp).toInt(), (24 * dp).toInt(), (24 * dp).toInt())
            setBackgroundColor(StudioStyle.background)
        }
        body.addView(TextView(this).apply {
            setText(R.string.cyt_support_title)
            textSize = 25f
            setTextColor(StudioStyle.ink)
            StudioStyle.title(this)
        })
        status = TextView(this).apply {
            textSize = 15f
            setTextColor(StudioStyle.muted)
            setPadding(0, (18 * dp).toInt(), 0, (12 * dp).toInt())
        }
        body.addView(status)
        signIn = Button(this).apply {
            setText(R.string.cyt_account_sign_in)
            StudioStyle.button(this, primary = true)
            // Returning from this screen runs onResume again, which checks the link anew.
            setOnClickListener { startActivity(Intent(this@SupportChatActivity, CloudAccountActivity::class.java)) }
        }
        body.addView(signIn)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(list)
        message = EditText(this).apply {
            setHint(R.string.cyt_support_message)
            setTextColor(StudioStyle.ink)
            setHintTextColor(StudioStyle.muted)
        }
        body.addView(message)
        send = Button(this).apply {
            setText(R.string.cyt_support_send)
            StudioStyle.button(this, primary = true)
            setOnClickListener {
                // Surrounding whitespace is trimmed, and a blank message sends nothing.
                val text = message.text.toString().trim()
                if (text.isNotEmpty()) exchange(JSONObject().put("text", text))
            }
        }
        body.addView(send)
        body.addView(Button(this).apply {
            setText(R.string.cyt_account_close)
            StudioStyle.button(this, quiet = true)
            setOnClickListener { finish() }
        })
        setContentView(ScrollView(this).apply { addView(body) })
    }

    /** Coming back from sign-in shows the thread. */
    override fun onResume() {
        super.onResume()
        val linked = CloudAccount(this).linked()
        status.setText(if (linked) R.string.cyt_support_intro else R.string.cyt_support_sign_in)
        signIn.visibility = if (linked) View.GONE else View.VISIBLE
        message.visibility = if (linked) View.VISIBLE else View.GONE
        // Copies the visibility just set on message, so this line must stay after it.
        send.visibility = message.visibility
        // When the account is not linked, rows from an earlier thread are cleared.
        if (linked) exchange(null) else list.removeAllViews()
    }

    /** Loads the thread, or posts [body] and gets the thread back. */
    private fun exchange(body: JSONObject?) {
        // The guard applies even while send is hidden, so a resume during a send skips its own
        // reload.
        if (!send.isEnabled) return
        send.isEnabled = false
        executor.execute {
            // A null body loads the thread. A failed request or a reply without "messages" both
            // end up in the failure branch.
            val result = runCatching { CloudAccount(this).request("/api/support", body).getJSONArray("messages") }
            runOnUiThread {
                // A result that arrives after the screen is destroyed touches no views.
                if (isDestroyed) return@runOnUiThread
                // Re-enabled before the result is handled, on success and on failure alike.
                send.isEnabled = true
                result.onSuccess { messages ->
                    if (body != null) message.text.clear()
                    list.removeAllViews()
                    if (messages.length() == 0) list.addView(line(getString(R.string.cyt_support_empty), StudioStyle.muted))
                    for (index in 0 until messages.length()) {
                        val item = messages.getJSONObject(index)
                        // Only "from" equal to "user" counts as the user's; any other value, or
                        // none, shows as the team.
                        val mine = item.optString("from") == "user"
                        list.addView(line(getString(if (mine) R.string.cyt_support_you else R.string.cyt_support_team, item.optString("text")), if (mine) StudioStyle.ink else StudioStyle.mint))
                    }
                }.onFailure { status.setText(R.string.cyt_account_failed) }
            }
        }
    }

    private fun line(copy: String, color: Int) = TextView(this).apply {
        text = copy
        textSize = 15f
        setTextColor(color)
        setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, (8 * resources.displayMetrics.density).toInt())
    }

    /**
     * shutdownNow also interrupts a request still running on the worker.
     */
    override fun onDestroy() { executor.shutdownNow(); super.onDestroy() }
}
