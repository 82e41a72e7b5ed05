/*
 * Shows the upgrade screen unless the cloud account is active, then opens the selected TV's
 * default home.
 */
package tv.garverio.app

import android.content.Intent
import tv.garverio.core.model.Tv

internal suspend fun LibraryActivity.openLibraryItem(selected: Tv) {
    val entitled = CloudAccount(this).active()
    if (!entitled) startActivity(Intent(this, UpgradeActivity::class.java))
    else DefaultHomeActivity.open(this, selected.id.value)
}
