/*
 * Opens a TV's home under a session hold. With original requested and no preferred component,
 * options load on IO; if several exist, a dialog re-enters openTvHome with the picked one.
 * Otherwise the home opens directly and status shows success or the error.
 */
package tv.garverio.app

import android.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.garverio.core.model.Tv
import tv.garverio.core.session.TvSession

/**
 * Handles the original-home option dialog and delegates to the
 * appropriate LibraryOps helpers.
 */
internal suspend fun LibraryActivity.openTvHomeFlow(
    session: TvSession,
    original: Boolean,
    preferred: String?,
    tv: Tv,
) {
    // Closed in finally, which also clears busy and re-enables refresh on every exit path.
    val hold = session.hold()
    try {
        val ops = LibraryOps(this)
        if (original && preferred == null) {
            val choices = withContext(Dispatchers.IO) { originalHomeChoices(ops, session) }
            if (choices.size > 1) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.cyt_lib_original_home)
                    .setItems(choices.map { it.label }.toTypedArray()) { _, which ->
                        openTvHome(tv, true, choices[which].component)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
                // finally still runs here, so the hold is released before the user picks.
                return@openTvHomeFlow
            }
        }
        withContext(Dispatchers.IO) { openTvHomeFallback(original, ops, session, preferred) }
        status.setText(R.string.cyt_lib_home_opened)
    } catch (e: Exception) {
        status.text = e.message ?: getString(R.string.cyt_default_unavailable)
    } finally { hold.close(); busy = false; refresh.isEnabled = true }
}
