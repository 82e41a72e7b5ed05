package tv.garverio.app

import android.content.Intent
import android.widget.CheckBox
import org.json.JSONObject
import tv.garverio.core.model.Tv

/**
 * Confirms a library item once the cloud account is active; otherwise opens the upgrade screen.
 */

internal suspend fun LibraryActivity.confirmLibraryItem(tv: Tv, item: JSONObject, screen: CheckBox) {
    val account = CloudAccount(this)
    // Without an active account nothing is confirmed.
    if (!account.active()) { startActivity(Intent(this, UpgradeActivity::class.java)); return }
    // The flag is true only when the box is checked and the item's kind is "theme". getString
    // throws if "kind" is missing.
    confirm(tv, item, screen.isChecked && item.getString("kind") == "theme", false)
}
