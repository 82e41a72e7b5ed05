/*
 * Runs an undo or an apply of a library item on the IO dispatcher, catching any exception into a
 * Result, then re-enables the controls and writes one outcome message to both status views unless
 * the activity was destroyed meanwhile.
 */
package tv.garverio.app

import android.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.garverio.core.session.TvSession

internal suspend fun LibraryActivity.confirmApply(session: TvSession, item: JSONObject?, useScreen: Boolean, undo: Boolean) {
        val result = withContext(Dispatchers.IO) { runCatching<Unit> {
            val operations = LibraryOps(this@confirmApply)
            if (undo) operations.undo(session) else {
                // Only apply needs an active cloud account; undo skips this check.
                if (!CloudAccount(this@confirmApply).active()) throw IllegalStateException(getString(R.string.cyt_lib_paid))
                // A null item fails via requireNotNull; a destroyed activity leaves the prepared
                // bundle unapplied.
                val bundle = operations.prepare(requireNotNull(item)); if (!isDestroyed) operations.apply(session, bundle, useScreen)
            }
        } }
        if (isDestroyed) return
        busy = false
        refresh.isEnabled = true
        detail?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = true
        result.onSuccess {
            // Example: applying a theme with useScreen true shows the applied text, a newline,
            // then the screensaver-saved text; undo and non-theme items get no second line.
            val message = getString(if (undo) R.string.cyt_lib_restored else R.string.cyt_lib_applied) + if (!undo && item?.optString("kind") == "theme") "\n" + getString(if (useScreen) R.string.cyt_lib_screensaver_saved else R.string.cyt_lib_screensaver_unchanged) else ""
            status.text = message; detailStatus?.text = message
        }.onFailure {
            // Known failures have their own words; any other exception's own message is shown
            // when it has one.
            val message = when (it) {
                is CytError.WriteExecutionUnknown -> RestoreCopy.pendingMessage(this)
                is CytError.ModelNotVerified -> getString(R.string.settings_shizuku_systemui_model_blocked)
                is CytError.VerifiedWriteFailed -> getString(R.string.cyt_lib_exact_unsafe)
                else -> it.message ?: getString(R.string.cyt_lib_failed)
            }
            status.text = message; detailStatus?.text = message
        }
    }
