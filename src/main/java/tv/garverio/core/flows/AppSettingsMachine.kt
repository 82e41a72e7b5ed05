package tv.garverio.core.flows

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The app's own settings: haptics and large text, the update check, the device key, and the two
 * destructive actions, each behind its confirmation and the credential gate.
 */
class AppSettingsMachine(
    private val d: ManageDeps,
    scope: CoroutineScope,
) : Machine<AppSettingsState, AppSettingsIntent, ManageEffect>(
    AppSettingsState(version = d.about.appLine, updateCheck = d.store.updateCheck, addOns = d.store.addOns),
    scope,
) {

    private data class Loaded(val prefs: AppPrefsValue, val keyBacking: String, val keyFingerprint: String)
    private data class Update(val check: UpdateCheck)
    private data class Working(val on: Boolean)

    /** The pinned launcher as the screen shows it; read once, it never changes. */
    private val launcher = runCatching { d.launcherPin.bundled() }.getOrNull()

    init {
        scope.launch { load() }
    }

    override fun reduce(state: AppSettingsState, event: Any): AppSettingsState = when (event) {
        is Loaded -> state.copy(
            prefs = event.prefs,
            keyBacking = event.keyBacking,
            keyFingerprint = event.keyFingerprint,
            launcherPkg = launcher?.pkg?.value.orEmpty(),
            launcherVersion = launcher?.versionName.orEmpty(),
            launcherDigest = launcher?.let { keyDigest12(it.sha256.value) }.orEmpty(),
        )
        is AppSettingsIntent.SetHaptics -> state.copy(prefs = state.prefs.copy(haptics = event.on))
        is AppSettingsIntent.SetLargeText -> state.copy(prefs = state.prefs.copy(largeTextFollowsSystem = event.on))
        is AppSettingsIntent.Ask -> state.copy(confirm = event.what)
        AppSettingsIntent.CancelConfirm -> state.copy(confirm = null)
        is Update -> state.copy(update = event.check)
        is Working -> state.copy(working = event.on, confirm = if (event.on) state.confirm else null)
        else -> state
    }

    override fun handle(event: Any, before: AppSettingsState, after: AppSettingsState) {
        when (event) {
            is AppSettingsIntent.SetHaptics, is AppSettingsIntent.SetLargeText -> scope.launch { d.appPrefs.save(after.prefs) }
            // The check runs only where the store allows it, and one at a time.
            AppSettingsIntent.CheckUpdates -> if (after.updateCheck && before.update != UpdateCheck.Checking) scope.launch {
                send(Update(UpdateCheck.Checking))
                val newer = attempt { d.updates.latestNewerThan(d.appVersion) }
                send(Update(newer.fold({ if (it != null) UpdateCheck.Available(it) else UpdateCheck.Latest }, { UpdateCheck.Failed })))
            }
            // Both act only on their own armed confirmation, and never twice at once.
            AppSettingsIntent.ResetKey -> if (before.confirm == AppConfirm.RESET_KEY && !before.working) scope.launch {
                if (!gated(CopyKey.GATE_SUBTITLE_RESET_KEY)) return@launch
                // Every TV has to allow the new key again, so no session may keep using the old one.
                d.sessions.closeAll()
                d.gate.clear()
                d.keyInfo.reset()
                load()
                send(Working(false))
                effect(ManageEffect.HapticDouble)
            }
            AppSettingsIntent.DeleteEverything -> if (before.confirm == AppConfirm.DELETE_EVERYTHING && !before.working) scope.launch {
                if (!gated(CopyKey.GATE_SUBTITLE_DELETE_ALL)) return@launch
                d.sessions.closeAll()
                for (tv in d.tvs.tvs.value) {
                    d.ledger.forget(tv.id)
                    d.tvs.forget(tv.id)
                }
                d.documents.deleteTree("tvs")
                d.gate.clear()
                d.diagnostics.clear()
                d.keyInfo.reset()
                send(Working(false))
                effect(ManageEffect.Navigate("welcome"))
            }
            AppSettingsIntent.ReportProblem -> effect(ManageEffect.Navigate("report/problem"))
            else -> Unit
        }
    }

    /** Asks for the app-wide pass with [subtitle]; a refusal disarms the confirmation. */
    private suspend fun gated(subtitle: CopyKey): Boolean {
        val pass = d.gate.passWithSubtitle(APP_GATE_ID, d.copy.text(subtitle), forcePrompt = true)
        send(Working(pass != null))
        return pass != null
    }

    private suspend fun load() {
        send(Loaded(d.appPrefs.load(), d.keyInfo.backing, d.keyInfo.fingerprint))
    }
}
