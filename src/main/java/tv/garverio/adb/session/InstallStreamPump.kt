package tv.garverio.adb.session

import java.io.File
import tv.garverio.adb.wire.AdbStream
import tv.garverio.adb.wire.AdbStreamReader
import tv.garverio.adb.wire.protocolError
import tv.garverio.core.model.BlobRef
import tv.garverio.core.session.InstallOutcome

/**
 * Streams the local file into the install stream, checking its size and hash,
 * then collects and parses the install output.
 */
internal suspend fun AdbTvSession.pumpInstall(
    file: File,
    hasher: AdbTvSession.Hasher,
    apk: BlobRef,
    stream: AdbStream,
    size: Long,
    onProgress: (Long) -> Unit,
): InstallOutcome {
    var sent = 0L
    file.inputStream().use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val chunk = readChunk(input, buf) ?: break
            // The hash covers exactly the bytes sent, so the later check is against what the
            // device received.
            hasher.digest.update(chunk)
            bounded(30_000L, "install") { stream.sendChunk(chunk) }
            sent += chunk.size
            onProgress(sent)
        }
        // Catches a file whose length differs from the size declared when the stream was opened.
        if (sent != size) throw protocolError("blob size does not match")
    }
    // Runs only after every byte has been sent.
    if (hasher.hex() != apk.sha256) throw protocolError("the APK on the phone does not match its hash")
    val reader = AdbStreamReader(stream)
    // Install output is capped at 16 KiB before parsing.
    val captured = CappedBuffer(16 * 1024)
    while (true) {
        val chunk = bounded(30_000L, "install") { reader.nextChunk() } ?: break
        captured.append(chunk)
    }
    return parseInstallOutput(captured.text())
}
