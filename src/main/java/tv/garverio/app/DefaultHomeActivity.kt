/*
 * Lets the user move a TV session's default home to a picked option and then confirm that change
 * before a deadline or restore it. onCreate finds the session by the "tvId" extra, takes a hold on
 * it and loads, on the IO dispatcher, either a change still awaiting confirmation or the list of
 * original home options. begin, confirm and restore each set working, run one LibraryOps call in
 * graph.scope, and then update pending, expired and settled on the main thread. render derives
 * every button's and the spinner's state from those flags. watchDeadline ticks the countdown and
 * restores automatically at zero, and onDestroy cancels the timer and scope before releasing the
 * hold.
 */
package tv.garverio.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.garverio.core.session.SessionHold
import tv.garverio.core.session.TvSession

class DefaultHomeActivity : Activity() {
  companion object {
    /**
     * The tvId is looked up later against graph.tvs. An id matching no TV leaves the screen in its
     * connect state.
     */
    fun open(context: Context, tvId: String) {
      context.startActivity(
        Intent(context, DefaultHomeActivity::class.java)
          .putExtra("tvId", tvId),
      )
    }
  }

  /**
   * SupervisorJob keeps one failed launch from cancelling the others. The Main dispatcher lets
   * launched blocks touch views directly.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private val graph get() = (application as CytApplication).graph
  private var session: TvSession? = null
  /**
   * Taken only after a live session is found and closed in onDestroy, so the session is held
   * exactly while this screen exists.
   */
  private var hold: SessionHold? = null
  private var options: List<OriginalHomeOption> = emptyList()
  /**
   * A non-null value means a change has begun and is awaiting confirm or restore. It carries the
   * token those calls pass and the deadline the timer counts to.
   */
  private var pending: PendingDefaultHome? = null
  private var timer: Job? = null
  /**
   * Set while any LibraryOps call is in flight. begin, confirm and restore return early while it
   * is true, so only one call runs at a time.
   */
  private var working = false
  private var expired = false
  /**
   * Set once a change is confirmed or restored. It hides begin and the spinner so a new change
   * cannot start from this screen.
   */
  private var settled = false

  private lateinit var status: TextView
  private lateinit var countdown: TextView
  private lateinit var homes: Spinner
  private lateinit var begin: Button
  private lateinit var confirm: Button
  private lateinit var restore: Button

  /**
   * Converts dp to pixels, truncating: 22 dp at density 2.625 gives 57 px.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(AppLanguage.wrap(base))
  }

  private fun label(copy: String, size: Float = 15f): TextView = TextView(this).apply {
    text = copy
    textSize = size
    setTextColor(StudioStyle.ink)
    setPadding(0, dp(8), 0, dp(8))
  }

  private fun button(key: Int, primary: Boolean = false, action: () -> Unit): Button =
    Button(this).apply {
      setText(key)
      StudioStyle.button(this, primary)
      setOnClickListener { action() }
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val screen = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(22), dp(22), dp(22), dp(22))
      setBackgroundColor(StudioStyle.background)
      layoutDirection = resources.configuration.layoutDirection
      addView(label("GarveRioTV.AI", 18f))
      addView(label(getString(R.string.cyt_default_title), 28f))
      addView(label(getString(R.string.cyt_default_intro)))
      addView(label(getString(R.string.cyt_default_original), 13f))
      homes = Spinner(this@DefaultHomeActivity)
      addView(homes)
      status = label(getString(R.string.cyt_default_working))
      addView(status)
      countdown = label("")
      addView(countdown)
      begin = button(R.string.cyt_default_begin, true) { begin() }
      addView(begin)
      confirm = button(R.string.cyt_default_confirm, true) { confirm() }
      addView(confirm)
      restore = button(R.string.cyt_default_restore) { restore() }
      addView(restore)
      addView(button(R.string.cyt_lib_back) { leave() })
    }
    setContentView(ScrollView(this).apply {
      isFillViewport = true
      addView(screen)
    })

    val tvId = intent.getStringExtra("tvId")
    val tv = graph.tvs.tvs.value.firstOrNull { it.id.value == tvId }
    // session stays null when no TV matches or graph.access.live finds none. Every action then
    // returns early.
    session = tv?.let { graph.access.live(it.id) }
    if (session == null) {
      status.setText(R.string.cyt_default_connect)
      render()
      return
    }
    hold = session!!.hold()
    working = true
    render()
    scope.launch {
      withContext(Dispatchers.IO) {
        runCatching {
          val ops = LibraryOps(this@DefaultHomeActivity)
          val restored = ops.resumeDefaultHome(session!!)
          // A non-null restored value means a change is already pending. In that case the options
          // are not loaded, and the spinner gets an empty adapter.
          val loaded = if (restored == null) ops.originalHomeOptions(session!!) else emptyList()
          restored to loaded
        }
      }.onSuccess { (restored, loaded) ->
        working = false
        pending = restored
        options = loaded
        homes.adapter = ArrayAdapter(
          this@DefaultHomeActivity,
          android.R.layout.simple_spinner_dropdown_item,
          options.map(OriginalHomeOption::label),
        )
        status.setText(
          if (restored == null) R.string.cyt_default_intro else R.string.cyt_default_waiting,
        )
        render()
        // Resumes the countdown for a change that was begun earlier and never settled.
        if (restored != null) watchDeadline()
      }.onFailure { error ->
        working = false
        status.text = error.message ?: getString(R.string.cyt_default_failed)
        render()
      }
    }
  }

  private fun render() {
    begin.visibility = if (pending == null && !settled) View.VISIBLE else View.GONE
    // An empty option list keeps begin disabled, because no home can be selected.
    begin.isEnabled = !working && session != null && options.isNotEmpty()
    confirm.visibility = if (pending != null) View.VISIBLE else View.GONE
    // After the deadline passes, confirm stays visible but disabled. Only restore remains usable.
    confirm.isEnabled = !working && !expired && pending != null
    restore.isEnabled = !working && pending != null
    homes.isEnabled = !working && pending == null
    homes.visibility = if (pending == null && !settled) View.VISIBLE else View.GONE
  }

  private fun begin() {
    val target = session ?: return
    if (working) return
    AlertDialog.Builder(this)
      .setTitle(R.string.cyt_default_title)
      .setMessage(R.string.cyt_default_intro)
      .setNegativeButton(android.R.string.cancel, null)
      .setPositiveButton(R.string.cyt_default_begin) { _, _ ->
        if (working) return@setPositiveButton
        // A null selection is passed on when the spinner position is out of range, for example
        // INVALID_POSITION on an empty list.
        val selected = options.getOrNull(homes.selectedItemPosition)?.component
        working = true
        status.setText(R.string.cyt_default_working)
        render()
        // The call runs in graph.scope, not this activity's scope. Cancelling scope in onDestroy
        // therefore stops only the await and the view updates, not the call itself.
        val work = graph.scope.async(Dispatchers.IO) {
          LibraryOps(applicationContext).beginDefaultHome(target, selected)
        }
        scope.launch {
          runCatching { work.await() }
            .onSuccess {
              working = false
              pending = it
              expired = false
              status.setText(R.string.cyt_default_waiting)
              watchDeadline()
            }
            .onFailure {
              working = false
              status.text = it.message ?: getString(R.string.cyt_default_failed)
            }
          render()
        }
      }
      .show()
  }

  private fun watchDeadline() {
    timer?.cancel()
    timer = scope.launch {
      // The loop ends when pending is cleared by confirm or restore, or when the timer is
      // cancelled.
      while (isActive && pending != null) {
        val change = pending!!
        // Rounds up to whole seconds. 1500 ms left gives (1500+999)/1000 = 2, 1 ms gives 1, and 0
        // or less gives 0, so zero shows only once the deadline has truly passed.
        val remaining = ((change.deadlineMs - System.currentTimeMillis() + 999L) / 1_000L)
          .coerceAtLeast(0L)
          .toInt()
        countdown.text = getString(R.string.cyt_default_countdown, remaining)
        if (remaining == 0) {
          expired = true
          render()
          // If a confirm is in flight, restore would return early anyway. Instead, confirm's
          // failure handler calls restore once it sees expired set.
          if (!working) {
            status.setText(R.string.cyt_default_expired)
            restore()
          }
          break
        }
        delay(500L)
      }
    }
  }

  private fun confirm() {
    val target = session ?: return
    val change = pending ?: return
    // Rejects confirmation after the countdown hits zero, even if the view was not yet
    // re-rendered.
    if (working || expired) return
    working = true
    status.setText(R.string.cyt_default_working)
    render()
    val work = graph.scope.async(Dispatchers.IO) {
      LibraryOps(applicationContext).confirmDefaultHome(target, change.token)
    }
    scope.launch {
      runCatching { work.await() }
        .onSuccess {
          working = false
          pending = null
          settled = true
          timer?.cancel()
          countdown.text = ""
          status.setText(R.string.cyt_default_done)
        }
        .onFailure {
          working = false
          status.text = it.message ?: getString(R.string.cyt_default_failed)
          // A confirm that fails after the deadline passed falls back to cancelling the change, as
          // the timer would have.
          if (expired) restore()
        }
      render()
    }
  }

  private fun restore() {
    val target = session ?: return
    val change = pending ?: return
    if (working) return
    working = true
    status.setText(R.string.cyt_default_working)
    render()
    val work = graph.scope.async(Dispatchers.IO) {
      LibraryOps(applicationContext).cancelDefaultHome(target, change.token)
    }
    scope.launch {
      runCatching { work.await() }
        .onSuccess {
          // Only success clears pending. On failure the token is kept, restore stays enabled, and
          // the user can retry.
          pending = null
          settled = true
          timer?.cancel()
          countdown.text = ""
          status.setText(R.string.cyt_default_cancelled)
        }
        .onFailure {
          status.text = it.message ?: getString(R.string.cyt_default_failed)
        }
      // Reset after both branches, before render, so the buttons become usable again whatever the
      // outcome.
      working = false
      render()
    }
  }

  private fun leave() {
    // An unconfirmed change is cancelled in the background; the screen closes right away.
    val target = session
    val change = pending
    // With a call already in flight, the screen closes without issuing a cancel. The running call
    // is left to finish in graph.scope.
    if (target == null || change == null || working) {
      finish()
      return
    }
    // Failures are swallowed by runCatching, because no view remains to show them once finish has
    // run.
    graph.scope.launch(Dispatchers.IO) { runCatching { LibraryOps(applicationContext).cancelDefaultHome(target, change.token) } }
    finish()
  }

  @Deprecated("Compatibility with the existing activity back flow")
  override fun onBackPressed() = leave()

  override fun onDestroy() {
    timer?.cancel()
    scope.cancel()
    // Closed after scope is cancelled, so no callback here still uses the session once the hold is
    // released.
    hold?.close()
    hold = null
    super.onDestroy()
  }
}
