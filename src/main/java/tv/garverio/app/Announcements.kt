/*
 * Shows a card with the newest entry of a notice feed and lets the user open that entry's link in
 * a browser. ClientAnnouncements starts from the cached feed, then polls in a loop that reads the
 * network at most every 15 minutes and falls back to the cache otherwise. The card shows the first
 * item's title, body and at most one link. Each link is checked by safeNoticeLink before its
 * button is drawn and again in openNoticeLink when tapped.
 */
package tv.garverio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal fun safeNoticeLink(value: String): Boolean {
    if (value.length > 2048 || value.any { it.isWhitespace() || it.code < 32 }) return false
    val parsed = Uri.parse(value)
    return parsed.scheme == "https" && !parsed.host.isNullOrBlank() && parsed.userInfo == null
}

internal fun openNoticeLink(context: Context, value: String) {
    if (!safeNoticeLink(value)) return
    // A failure to start the activity, such as no app handling the view intent, is caught, so the
    // tap does nothing instead of crashing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value))) }
}

@Composable
fun ClientAnnouncements() {
    val appContext = LocalContext.current
    val browserLanguage = AppLanguage.tag(appContext)
    // Keyed on the language tag, so a language change rebuilds the state from the cache and
    // restarts the polling effect below.
    val items = remember(browserLanguage) { mutableStateOf(NoticeFeed.cached(appContext)) }
    LaunchedEffect(browserLanguage) {
        // Starting at 0 makes the first pass always fetch; the value is local to the effect, so a
        // restart fetches again at once.
        var lastFetch = 0L
        while (true) {
            items.value = withContext(Dispatchers.IO) {
                // Hit the network at most every 15 minutes; otherwise reuse the cached feed.
                if (System.currentTimeMillis() - lastFetch >= 15 * 60_000) {
                    lastFetch = System.currentTimeMillis()
                    // A failed fetch still yields the cached feed, so the card keeps its last
                    // content.
                    runCatching { NoticeFeed.fetch(appContext) }.getOrElse { NoticeFeed.cached(appContext) }
                } else {
                    NoticeFeed.cached(appContext)
                }
            }
            // With a one-minute wake and the 15-minute gate, about one pass in fifteen goes to the
            // network and the rest re-read the cache.
            delay(60_000)
        }
    }
    // While the feed is empty the composable emits nothing, so no card takes up space.
    if (items.value.isEmpty()) return
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp), horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    stringResource(R.string.cyt_ai_notices),
                    modifier = Modifier.weight(1f).padding(top = 10.dp),
                    style = MaterialTheme.typography.labelLarge,
                )
                TextButton(onClick = {
                    appContext.startActivity(Intent(appContext, AnnouncementsActivity::class.java))
                }) { Text("Read more") }
            }
            if (items.value.isEmpty()) {
                Text(stringResource(R.string.cyt_ai_notice_empty), style = MaterialTheme.typography.bodySmall)
            } else {
                // Only the newest item, the first in the list, is shown; the rest are left to the
                // activity that Read more opens.
                val item = items.value.first()
                Text(
                    item.optString("title"),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    item.optString("body"),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
                val links = item.optJSONArray("links") ?: JSONArray()
                // Only index 0 is ever visited, so with three links only the first is tried; if it
                // isn't an object or fails the check, no link button appears.
                for (linkNumber in 0 until minOf(links.length(), 1)) {
                    val link = links.optJSONObject(linkNumber) ?: continue
                    val url = link.optString("url")
                    if (!safeNoticeLink(url)) continue
                    TextButton(
                        onClick = { openNoticeLink(appContext, link.optString("url")) },
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text(
                            link.optString("label"),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
