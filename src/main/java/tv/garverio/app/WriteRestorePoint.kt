/*
 * Writes the restore-point machine's bundle to a document URI, opening the stream on the IO
 * dispatcher and closing it afterwards.
 */
package tv.garverio.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.garverio.core.flows.RestorePointMachine

internal suspend fun writeRestorePoint(machine: RestorePointMachine, context: Context, uri: Uri) {
    // If the resolver returns no stream, the call ends without writing anything.
    val stream = withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri) } ?: return
    stream.use { machine.writeBundle(it) }
}
