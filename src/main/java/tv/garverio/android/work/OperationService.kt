/*
 * Keeps a foreground service running while a process-wide operation notice is set. Callers publish
 * notices through Bus, and the first non-null notice after idle starts the service. The service
 * shows that notice at once, then collects Bus.notice, updating one notification for each value
 * and stopping itself on null. Bus.last lets a service that starts after the notice was already
 * cleared still post a notification before it stops. The channel must exist before a notification
 * is built, so build creates it on demand.
 */
package tv.garverio.android.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tv.garverio.core.flows.OperationNotice

/**
 * Foreground service that keeps a long-running operation alive while it runs. It mirrors [Bus.notice]
 * onto an ongoing progress notification and stops itself once the notice is cleared.
 */
class OperationService : Service() {

  /**
   * The one collector of Bus.notice; each start command replaces it, so repeated starts never
   * leave two collectors updating the same notification.
   */
  private var watch: Job? = null
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // If the notice was cleared before the service started, the last published one is shown
    // instead; the collector then receives null at once and stops the service.
    val first = Bus.notice.value ?: Bus.last
    startInForeground(build(first))
    watch?.cancel()
    watch = scope.launch {
      Bus.notice.collect { n ->
        if (n == null) {
          stopForeground(STOP_FOREGROUND_REMOVE)
          stopSelf()
        } else {
          getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, build(n))
        }
      }
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // Cancelling the scope also ends the collector launched in onStartCommand.
    scope.cancel()
    super.onDestroy()
  }

  private fun startInForeground(n: Notification) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    } else {
      startForeground(NOTIFICATION_ID, n)
    }
  }

  private fun build(n: OperationNotice?): Notification {
    ensureChannel(this)
    val open = packageManager.getLaunchIntentForPackage(packageName)
    val pi = open?.apply { addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) }?.let {
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
    val b =
      Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(Bus.smallIcon)
        .setContentTitle(n?.text ?: Bus.channelName)
        .setOngoing(true)
        .setOnlyAlertOnce(n == null || !n.look)
        .setCategory(if (n != null && n.look) Notification.CATEGORY_CALL else Notification.CATEGORY_PROGRESS)
        .setContentIntent(pi)
    // Progress is out of 100, so a percent of 40 shows a bar 40% full; a null percent leaves no
    // bar.
    n?.percent?.let { b.setProgress(100, it, false) }
    return b.build()
  }

  companion object {
    const val CHANNEL_ID = "setup"
    const val NOTIFICATION_ID = 58

    fun ensureChannel(context: Context) {
      val nm = context.getSystemService(NotificationManager::class.java) ?: return
      // Only a missing channel is created, so a later change to Bus.channelName does not rename a
      // channel that already exists.
      if (nm.getNotificationChannel(CHANNEL_ID) == null) {
        nm.createNotificationChannel(
          NotificationChannel(CHANNEL_ID, Bus.channelName, NotificationManager.IMPORTANCE_DEFAULT)
            .apply {
              setShowBadge(false)
            }
        )
      }
    }
  }

  // Live status for this process, mirrored onto the notification while an operation runs.
  object Bus {
    @Volatile var last: OperationNotice? = null
      private set

    private val mutable = MutableStateFlow<OperationNotice?>(null)
    val notice: StateFlow<OperationNotice?> = mutable.asStateFlow()
    var smallIcon: Int = android.R.drawable.stat_sys_upload
    var channelName: String = "Setting up a TV"

    fun publish(context: Context, notice: OperationNotice?) {
      // Idle is read before the update. Publishing A from idle starts the service, and a following
      // B only updates the flow. After a null, publishing C starts the service again.
      val wasIdle = mutable.value == null
      mutable.value = notice
      if (notice != null) last = notice
      // Only raise the service when an operation starts from idle; a stop (null) never starts it.
      if (notice != null && wasIdle) {
        val i = Intent(context, OperationService::class.java)
        // A failed start is swallowed; the flow still holds the new notice.
        runCatching { context.startForegroundService(i) }
      }
    }
  }
}
