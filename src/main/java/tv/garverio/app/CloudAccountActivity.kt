package tv.garverio.app

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors

/** Sign in with the account server, show the linked account, sign out. */
class CloudAccountActivity : Activity() {
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var status: TextView
    private lateinit var email: EditText
    private lateinit var signIn: Button
    private lateinit var signOut: Button

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dp = resources.displayMetrics.density
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * dp).toInt(), (32 * dp).toInt(), (24 * dp).toInt(), (24 * dp).toInt())
            setBackgroundColor(StudioStyle.background)
        }
        body.addView(TextView(this).apply {
            setText(R.string.cyt_account_title)
            textSize = 25f
            setTextColor(StudioStyle.ink)
            StudioStyle.title(this)
        })
        body.addView(TextView(this).apply {
            setText(R.string.cyt_account_intro)
            textSize = 15f
            setTextColor(StudioStyle.muted)
            setPadding(0, (18 * dp).toInt(), 0, 0)
        })
        status = TextView(this).apply {
            textSize = 17f
            setTextColor(StudioStyle.mint)
            setPadding(0, (18 * dp).toInt(), 0, (18 * dp).toInt())
        }
        body.addView(status)
        email = EditText(this).apply {
            setHint(R.string.cyt_account_email)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setTextColor(StudioStyle.ink)
            setHintTextColor(StudioStyle.muted)
        }
        body.addView(email)
        signIn = Button(this).apply {
            setText(R.string.cyt_account_sign_in)
            StudioStyle.button(this, primary = true)
            setOnClickListener { signIn() }
        }
        body.addView(signIn)
        signOut = Button(this).apply {
            setText(R.string.cyt_account_sign_out)
            StudioStyle.button(this)
            setOnClickListener { this@CloudAccountActivity.run { CloudAccount(this@CloudAccountActivity).unlink() } }
        }
        body.addView(signOut)
        body.addView(Button(this).apply {
            setText(R.string.cyt_account_close)
            StudioStyle.button(this, quiet = true)
            setOnClickListener { finish() }
        })
        setContentView(ScrollView(this).apply { addView(body) })
        render()
    }

    private fun render() {
        val account = CloudAccount(this)
        val linked = account.linked()
        status.text = if (linked) getString(R.string.cyt_account_signed_in, account.cachedEmail().orEmpty()) else getString(R.string.cyt_account_signed_out)
        email.visibility = if (linked) View.GONE else View.VISIBLE
        signIn.visibility = email.visibility
        signOut.visibility = if (linked) View.VISIBLE else View.GONE
    }

    private fun signIn() {
        val address = email.text.toString().trim()
        if (address.isEmpty()) { status.setText(R.string.cyt_account_email_needed); return }
        run { CloudAccount(this).signIn(address) }
    }

    /** Runs [work] off the main thread, then shows the account, or the failure. */
    private fun run(work: () -> Unit) {
        if (!signIn.isEnabled) return
        signIn.isEnabled = false
        signOut.isEnabled = false
        status.setText(R.string.cyt_account_working)
        executor.execute {
            val result = runCatching(work)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                signIn.isEnabled = true
                signOut.isEnabled = true
                render()
                if (result.isFailure) status.setText(R.string.cyt_account_failed)
            }
        }
    }

    override fun onDestroy() { executor.shutdownNow(); super.onDestroy() }
}
