/*
 * Returns a launcher that runs an action immediately when it is not paid. Otherwise it shows a
 * modal progress dialog while a coroutine asks ChoiceAccess.allow whether to run the action or
 * open the upgrade activity. The checking flag drives the dialog, and the pending job lets the
 * dialog's cancel path stop the check.
 */
package tv.garverio.ui.design.component

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.garverio.ui.design.ChoiceAccess
import tv.garverio.ui.design.theme.CytTheme

/** Runs free choices at once; Plus choices run only after the access check passes, otherwise the upgrade screen opens. */
@Composable
fun rememberPlusChoiceGuard(): (paid: Boolean, action: () -> Unit) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Compose state, so flipping it recomposes and shows or hides the dialog.
    var checking by remember { mutableStateOf(false) }
    // Holds the current check's job so cancel can stop it and its finally block can tell whether
    // it is still current.
    var pending by remember { mutableStateOf<Job?>(null) }

    if (checking) {
        // Clearing pending before checking means a cancelled job's finally sees pending !== owner
        // and leaves newer state untouched.
        val cancel =
            remember {
                {
                    pending?.cancel()
                    pending = null
                    checking = false
                }
            }
        Dialog(onDismissRequest = cancel) {
            Surface(color = CytTheme.colors.surface2, shape = CytTheme.shapes.sheet) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(color = CytTheme.colors.primary)
                    // getIdentifier returns 0 when no string of that name exists, so the label is
                    // simply left out.
                    context.resources.getIdentifier(
                        "leftovers_checking",
                        "string",
                        context.packageName,
                    ).takeIf { it != 0 }?.let { resource ->
                        Text(context.getString(resource), color = CytTheme.colors.textPrimary)
                    }
                    TextButton(onClick = cancel) { Text(context.getString(android.R.string.cancel)) }
                }
            }
        }
    }
    return remember(scope, context) {
        { paid: Boolean, action: () -> Unit ->
            when {
                !paid -> action()
                // A second paid request during a check is dropped, not queued.
                checking -> Unit
                else -> {
                    checking = true
                    // Lazy start lets pending be assigned before the body runs; if the body
                    // finished first, its finally would see pending !== owner and checking would
                    // stay true.
                    val job = scope.launch(start = CoroutineStart.LAZY) {
                        // This is the same object as job, used for the identity check below.
                        val owner = coroutineContext[Job]
                        try {
                            if (ChoiceAccess.allow(true)) {
                                action()
                            } else {
                                // Starting an activity from a non-Activity context requires
                                // FLAG_ACTIVITY_NEW_TASK.
                                context.startActivity(
                                    Intent()
                                        .setClassName(context.packageName, "tv.garverio.app.UpgradeActivity")
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }
                        } finally {
                            // Only the still-current request clears the state; a cancelled one leaves it alone.
                            if (pending === owner) {
                                pending = null
                                checking = false
                            }
                        }
                    }
                    pending = job
                    job.start()
                }
            }
        }
    }
}
