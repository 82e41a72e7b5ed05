/*
 * Shows a text button labelled with the stored account email, or with a loading or sign-in string,
 * and hands clicks to the caller. The email and linked flag come from CloudAccount and are read
 * again whenever the token, email or accountId preference changes. While linked, it asks
 * CloudAccount to refresh the profile on the IO dispatcher.
 */
package tv.garverio.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun NativeAccountButton(onClick: () -> Unit) {
    val context = LocalContext.current
    // Remembered per context so that the listener below registers on, and later unregisters from,
    // the same instance.
    val prefs = remember(context) { context.getSharedPreferences("cleanyourtv_ai_account", Context.MODE_PRIVATE) }
    var email by remember(context) { mutableStateOf(CloudAccount(context).cachedEmail()) }
    var linked by remember(context) { mutableStateOf(CloudAccount(context).linked()) }

    // Keep the shown account in sync with changes to the stored account preferences.
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in setOf("token", "email", "accountId")) {
                linked = CloudAccount(context).linked()
                email = CloudAccount(context).cachedEmail()
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Runs when prefs changes or the button leaves composition, so no old listener keeps
        // writing to discarded state.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // Restarts each time linked flips and refreshes only when it becomes true; runCatching drops
    // any failure, so the label stays as it was.
    LaunchedEffect(linked) {
        if (linked) {
            withContext(Dispatchers.IO) {
                runCatching { CloudAccount(context).refreshProfile() }
            }
        }
    }

    // A cached email always wins; without one, linked true gives the loading string and false
    // gives the sign-in string.
    val label = email ?: context.getString(
        if (linked) R.string.cyt_native_loading_account else R.string.cyt_native_sign_in,
    )
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .widthIn(max = 180.dp)
            .semantics { contentDescription = label },
    ) {
        Text(
            text = label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            style = MaterialTheme.typography.labelMedium.copy(
                textDirection = if (email != null) TextDirection.Ltr else TextDirection.Content,
            ),
        )
    }
}
