/*
 * Connects the TV settings, report and app settings screens to their state machines. Each entry
 * gets its machine from rememberMachine under a string key and collects the machine's state with
 * lifecycle awareness. A LaunchedEffect keyed on the machine turns its navigation effects into
 * route strings passed to go. Screen callbacks become messages sent to the machine, while
 * clipboard copies and snackbars are handled directly in the composable.
 */
package tv.garverio.app

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.garverio.core.flows.AppConfirm
import tv.garverio.core.flows.AppSettingsEffect
import tv.garverio.core.flows.AppSettingsMachine
import tv.garverio.core.flows.ReportEffect
import tv.garverio.core.flows.ReportKind
import tv.garverio.core.flows.ReportMachine
import tv.garverio.core.flows.ReportMsg
import tv.garverio.core.flows.SettingsConfirm
import tv.garverio.core.flows.SettingsEffect
import tv.garverio.core.flows.SettingsMsg
import tv.garverio.core.flows.TvSettingsMachine
import tv.garverio.core.model.TvId
import tv.garverio.feature.manage.AppSettingsScreen
import tv.garverio.feature.manage.ReportScreen
import tv.garverio.feature.manage.TvSettingsScreen

/**
 * Copies [text] to the system clipboard under [label].
 */
fun copyText(context: android.content.Context, text: String, label: String = "commands") {
    // getSystemService with a class can return null when the service is unavailable, so the safe
    // call then skips the copy without any error.
    val cm = context.getSystemService(android.content.ClipboardManager::class.java)
    cm?.setPrimaryClip(android.content.ClipData.newPlainText(label, text))
}

/** Entry content for the settings and report screens. Each machine is built by
 * [rememberMachine] in the scope handed over by its host; [go] is the root's
 * route navigation.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
private fun TvSettingsEntry(graph: AppGraph, key: Dest.TvSettings, context: Context, go: (String) -> Unit) {
    // The key embeds the TV id, so different TVs get different keys; for example tvId "7" gives
    // "tv:7".
    val m: TvSettingsMachine =
        rememberMachine("tv:${key.tvId}") { vmScope -> graph.tvSettings(vmScope, TvId(key.tvId)) }
    val state by m.state.collectAsStateWithLifecycle()
    // Keying the effect on m restarts collection whenever a different machine instance is
    // returned, and collection ends when the entry leaves composition.
    LaunchedEffect(m) {
        m.navEffects.collect { fx ->
            when (fx) {
                SettingsEffect.BackToFleet -> go("back")
                SettingsEffect.LeftTv -> go("fleet")
            }
        }
    }
    // The boolean callbacks choose the message: onAction maps true to LeaveFleet and false to
    // ForgetTv, and onEntitle maps true to GetKey and false to HaveKey; the reset, remove and
    // forget buttons only send Confirm with a kind, answered later by ExecConfirm or
    // CancelConfirm.
    TvSettingsScreen(
        state = state,
        onHeadlineCopied = { copyText(context, it) },
        onNavigate = { go(it) },
        onAction = { m.send(if (it) SettingsMsg.LeaveFleet else SettingsMsg.ForgetTv) },
        onEntitle = { yes -> m.send(if (yes) SettingsMsg.GetKey else SettingsMsg.HaveKey) },
        onResetKey = { m.send(SettingsMsg.Confirm(SettingsConfirm.RESET_KEY)) },
        onRemoveFromFleet = { m.send(SettingsMsg.Confirm(SettingsConfirm.LEAVE_FLEET)) },
        onForgetHere = { m.send(SettingsMsg.Confirm(SettingsConfirm.FORGET_TV)) },
        onConfirmAction = { m.send(SettingsMsg.ExecConfirm) },
        onCancelAction = { m.send(SettingsMsg.CancelConfirm) },
    )
}

@Suppress("ktlint:standard:function-naming")
@Composable
private fun ReportEntry(graph: AppGraph, key: Dest.Report, context: Context, go: (String) -> Unit) {
    // valueOf throws IllegalArgumentException when key.kind is not the exact name of a ReportKind
    // constant.
    val kind = ReportKind.valueOf(key.kind)
    val m: ReportMachine =
        rememberMachine("report:${key.kind}:${key.tvId.orEmpty()}") {
                // The id is wrapped in TvId only when present; otherwise graph.report receives
                // null.
                vmScope ->
            graph.report(vmScope, kind, key.tvId?.let(::TvId))
        }
    val state by m.state.collectAsStateWithLifecycle()
    LaunchedEffect(m) {
        m.navEffects.collect { fx ->
            when (fx) {
                ReportEffect.LeftTv -> go("fleet")
            }
        }
    }
    ReportScreen(
        state = state,
        onNavigate = { go(it) },
        onCommand = { copyText(context, it) },
        onLeaveFleet = { m.send(ReportMsg.LeaveFleet) },
        onConfirmLeave = { m.send(ReportMsg.ConfirmLeave) },
    )
}

@Suppress("ktlint:standard:function-naming")
@Composable
private fun AppSettingsEntry(
    graph: AppGraph,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    go: (String) -> Unit,
) {
    // The fixed key gives this screen one machine under "appsettings", independent of any route
    // argument.
    val m: AppSettingsMachine = rememberMachine("appsettings") { vmScope -> graph.appSettings(vmScope) }
    val state by m.state.collectAsStateWithLifecycle()
    LaunchedEffect(m) {
        m.navEffects.collect { fx ->
            when (fx) {
                AppSettingsEffect.Reset -> {
                    go("fleet")
                }

                AppSettingsEffect.BackToHome -> {
                    go("back")
                }
            }
        }
    }
    // Keep the window secure while the reset-key confirmation is showing.
    SecureWindow(
        active = state.confirm == AppConfirm.RESET_KEY,
    )
    // onAction hands every screen message to the machine unchanged, unlike the other entries,
    // which build messages from callback values.
    AppSettingsScreen(
        state = state,
        onAction = m::send,
        onBackToHome = { go("back") },
        // Nothing happens when the store has no release page.
        onCheckUpdate = {
            graph.store.releasePage?.let { page ->
                scope.launch {
                    // showSnackbar suspends until the snackbar is dismissed, so it runs in the
                    // host's scope; the release page string itself is the message text.
                    snack.showSnackbar(page)
                }
            }
        },
    )
}
