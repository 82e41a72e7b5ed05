package tv.garverio.app

import android.app.Application
import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import tv.garverio.android.work.OperationService
import tv.garverio.core.flows.FreePrivacyPolicy
import tv.garverio.core.flows.OperationNotices
import tv.garverio.core.flows.planOrNull
import tv.garverio.ui.design.ChoiceAccess

class CytApplication : Application() {

	lateinit var graph: AppGraph
		private set

	// Applies the app's chosen language to the base context.
	override fun attachBaseContext(base: Context) {
		super.attachBaseContext(AppLanguage.wrap(base))
	}

	override fun onCreate() {
		super.onCreate()
		// File-only log destination, kept under noBackupFilesDir, which is excluded from backups.
		CytLog.init(File(noBackupFilesDir, "logs"))
		// Must be assigned before watchRuns and the session watch below, which both read graph.
		graph = AppGraph(this)
		// App-specific configuration of the core's choice-access gate: free-permitted packages come
		// from the free privacy policy, the paid-access check asks the cloud account.
		ChoiceAccess.freePackages = FreePrivacyPolicy.packages.map { it.value }.toSet()
		// Runs on every check, building a new CloudAccount each time.
		ChoiceAccess.checkPaidAccess = { CloudAccount(this).active() }
		// Small icon and channel name for the operations service notification.
		OperationService.Bus.smallIcon = R.drawable.ai_icon_notification
		OperationService.Bus.channelName = getString(R.string.app_channel_setup_name)
		watchRuns()
		// Watch for the end of the session on the app scope.
		graph.sessionEnd.watch(graph.scope)
	}

	/**
	 * Follows the run state of every known TV and publishes a notice to the operations service
	 * for the first run whose plan needs the foreground, or none when no run needs it.
	 */
	private fun watchRuns() {
		val g = graph
		g.scope.launch {
			// transformLatest drops the previous combine whenever the TV list changes. combine
			// over an empty list never emits, so the empty case emits an empty list itself and the
			// service then gets null.
			g.tvs.tvs.transformLatest { tvs ->
				if (tvs.isEmpty()) { emit(emptyList()); return@transformLatest }
				emitAll(
					combine(tvs.map { tv -> g.seams.engine.runState(tv.id) }) { states ->
						tvs.zip(states.toList()).mapNotNull { (tv, state) ->
							val run = state.planOrNull()
							// A run with no plan, or whose plan doesn't need the foreground,
							// yields no notice.
							if (run != null && OperationNotices.needsForeground(run))
								OperationNotices.of(tv.id, tv.nickname, state, g.copy)
							else null
						}
					},
				)
			}.collect { notices ->
				// Publish the first pending notice, or null when no run needs the foreground service.
				OperationService.Bus.publish(this@CytApplication, notices.firstOrNull())
			}
		}
	}
}
