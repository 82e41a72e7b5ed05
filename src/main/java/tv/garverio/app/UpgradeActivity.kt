/*
 * Lets the user pick an upgrade plan, opens an external checkout page in the browser, then polls
 * the cloud account until its entitlement turns active. Card clicks set selectedPlan and repaint
 * through renderSelection, and the buy button records purchaseStartedAt and queues poll on the
 * main-thread handler. refreshAccess runs the account request on one background thread and returns
 * the result to the UI thread. There it either marks the screen active or queues the next check
 * while the payment window is open. The plan and the start time survive recreation through the
 * saved instance state.
 */
package tv.garverio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors

class UpgradeActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Plan cards keyed by plan id, filled in onCreate in display order; renderSelection and the
     * activation path both iterate it.
     */
    private val plans = linkedMapOf<String, LinearLayout>()
    /**
     * Kept to an id from UpgradeSelection.plans, because restore goes through select and card
     * clicks use the same three ids.
     */
    private var selectedPlan = UpgradeSelection.DEFAULT
    /**
     * Milliseconds when checkout was last opened; 0 means no purchase has started, which stops
     * polling and suppresses the pending message.
     */
    private var purchaseStartedAt = 0L
    /**
     * active becomes true once the entitlement is seen and is never reset; busy blocks a second
     * refresh while one is still running.
     */
    private var active = false
    private var busy = false
    private lateinit var status: TextView
    private lateinit var buy: Button

    /**
     * Posted with a 10 second delay by the buy button and by refreshAccess, each time after
     * removeCallbacks, so at most one check is queued.
     */
    private val poll = object : Runnable { override fun run() { refreshAccess() } }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()
        // A missing or unknown saved id falls back to the yearly default.
        selectedPlan = UpgradeSelection.select(savedInstanceState?.getString("plan"))
        purchaseStartedAt = savedInstanceState?.getLong("purchaseStarted", 0L) ?: 0L
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(28), dp(24), dp(20))
            setBackgroundColor(StudioStyle.background)
            layoutDirection = resources.configuration.layoutDirection
        }
        listOf<Pair<Int, Float>>(
            R.string.cyt_ai_plus_title to 25f,
            R.string.cyt_ai_plus_free to 16f,
            R.string.cyt_ai_plus_features to 16f
        ).forEach { (res, size) ->
            root.addView(TextView(this).apply {
                setText(res)
                textSize = size
                setTextColor(StudioStyle.ink)
                if (res == R.string.cyt_ai_plus_title) StudioStyle.title(this)
                setPadding(0, 0, 0, dp(18))
            })
        }
        listOf(
            "monthly" to R.string.cyt_ai_plus_monthly,
            "yearly" to R.string.cyt_ai_plus_yearly,
            "lifetime" to R.string.cyt_native_one_time_price
        ).forEach { (id, label) ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(18), dp(16), dp(18), dp(16))
                isClickable = true
                isFocusable = true
                contentDescription = getString(label)
                addView(TextView(this@UpgradeActivity).apply {
                    setText(label)
                    textSize = 18f
                    setTextColor(StudioStyle.ink)
                    StudioStyle.title(this)
                })
                addView(TextView(this@UpgradeActivity).apply {
                    setText(if (id == "lifetime") R.string.cyt_native_one_time_help else R.string.cyt_native_renewal_help)
                    textSize = 14f
                    setTextColor(StudioStyle.muted)
                    setPadding(0, dp(8), 0, 0)
                })
                setOnClickListener { selectedPlan = id; renderSelection() }
            }
            plans[id] = card
            root.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(12) })
        }
        root.addView(TextView(this).apply {
            setText(R.string.cyt_ai_plus_once)
            textSize = 14f
            setTextColor(StudioStyle.muted)
            setPadding(0, dp(8), 0, dp(14))
        })
        status = TextView(this).apply {
            textSize = 15f
            setTextColor(StudioStyle.mint)
            setPadding(0, dp(8), 0, dp(14))
        }
        root.addView(status)
        buy = Button(this).apply {
            setText(R.string.cyt_ai_plus_buy)
            StudioStyle.button(this, primary = true)
            setOnClickListener {
                if (active) { finish(); return@setOnClickListener }
                // Without a linked account the user is sent to link one instead, and no purchase
                // start is recorded.
                if (!CloudAccount(this@UpgradeActivity).linked()) { startActivity(Intent(this@UpgradeActivity, CloudAccountActivity::class.java)); return@setOnClickListener }
                val language = AppLanguage.tag(this@UpgradeActivity)
                // English gets no path prefix; any other tag, for example de, yields /de before
                // /dashboard.
                val prefix = if (language == "en") "" else "/$language"
                // Starts the ten minute window that shouldPoll measures against.
                purchaseStartedAt = System.currentTimeMillis()
                status.setText(R.string.cyt_native_wait_payment)
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://checkout.example$prefix/dashboard?plan=$selectedPlan&checkout=start")))
                // The button's own handler schedules the first check
                handler.removeCallbacks(poll)
                handler.postDelayed(poll, 10_000)
            }
        }
        root.addView(buy)
        root.addView(TextView(this).apply {
            setText(R.string.cyt_ai_plus_same_account)
            textSize = 14f
            setTextColor(StudioStyle.muted)
            setPadding(0, dp(14), 0, dp(14))
        })
        root.addView(Button(this).apply {
            setText(R.string.cyt_ai_plus_preview)
            StudioStyle.button(this, quiet = true)
            setOnClickListener { finish() }
        })
        renderSelection()
        // Re-adds the system bar insets on top of the same base padding set above, so the two sets
        // of dp values must stay equal.
        root.setOnApplyWindowInsetsListener { view, insets ->
            view.setPadding(
                dp(24) + insets.systemWindowInsetLeft,
                dp(28) + insets.systemWindowInsetTop,
                dp(24) + insets.systemWindowInsetRight,
                dp(20) + insets.systemWindowInsetBottom
            )
            insets
        }
        setContentView(ScrollView(this).apply { addView(root) })
    }

    private fun renderSelection() {
        // Repaints every card, so only the one matching selectedPlan gets the selected fill and a
        // 2dp mint stroke, while the others revert to the surface color.
        plans.forEach { (id, view) ->
            val chosen = selectedPlan == id
            view.isSelected = chosen
            view.background = StudioStyle.panel(this, if (chosen) 0xFF18382Cu.toInt() else StudioStyle.surface).apply {
                if (chosen) setStroke((2 * resources.displayMetrics.density).toInt(), StudioStyle.mint)
            }
        }
    }

    private fun refreshAccess() {
        // Returns early while a check is running, after activation, once the screen is gone, or
        // when no account is linked.
        if (busy || active || isDestroyed || !CloudAccount(this).linked()) return
        busy = true
        executor.execute {
            // runCatching turns network or parsing failures into a failed result, which is handled
            // like an inactive entitlement.
            val result = runCatching { CloudAccount(this).refreshAccount() }
            runOnUiThread {
                // The activity may have been destroyed while the request ran, so views are left
                // untouched in that case.
                if (isDestroyed) return@runOnUiThread
                busy = false
                if (result.isSuccess && result.getOrThrow().getJSONObject("entitlement").optBoolean("active")) {
                    active = true
                    handler.removeCallbacks(poll)
                    status.setText(R.string.cyt_native_payment_active)
                    plans.values.forEach { it.isEnabled = false }
                    buy.setText(R.string.cyt_native_use_plus)
                }
                // Example: started at t, a result at t+240000 ms is inside the 600000 ms window,
                // so another check is queued; at t+660000 ms polling stops and the pending text
                // shows.
                if (!active && UpgradeSelection.shouldPoll(purchaseStartedAt, System.currentTimeMillis(), active)) {
                    status.setText(R.string.cyt_native_wait_payment)
                    handler.removeCallbacks(poll)
                    handler.postDelayed(poll, 10_000)
                } else if (!active && purchaseStartedAt > 0L) status.setText(R.string.cyt_native_payment_pending)
            }
        }
    }
    /**
     * Each return to the screen, for example back from the browser, triggers one immediate check,
     * which resumes polling if the window is still open.
     */
    override fun onResume() { super.onResume(); if (::status.isInitialized) refreshAccess() }
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("plan", selectedPlan)
        outState.putLong("purchaseStarted", purchaseStartedAt)
        super.onSaveInstanceState(outState)
    }
    override fun onDestroy() { handler.removeCallbacks(poll); executor.shutdownNow(); super.onDestroy() }
}
