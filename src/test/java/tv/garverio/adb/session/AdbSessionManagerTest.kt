/*
 * Drives AdbSessionManager end to end against a StandInTv. Each session is opened over plain TCP
 * to the TV's local port and signed with a freshly generated RSA key pair, and the tests check
 * what the TV's own state records. Opens go through the open helper, which returns the OpenResult,
 * so refusals can be compared as values. The TV, scope and manager belong to one test instance and
 * are torn down after each test: sessions first, then the scope, then the TV.
 */
package tv.garverio.adb.session

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.garverio.adb.wire.SoftwareRsaAdbSigner
import tv.garverio.android.platform.PlainSocketFactory
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.ConnectionState
import tv.garverio.core.model.Endpoint
import tv.garverio.core.model.RemoteDir
import tv.garverio.core.model.RemotePath
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.ShellLine
import tv.garverio.core.model.TvId
import tv.garverio.core.session.ExecSpec
import tv.garverio.core.session.InstallOutcome
import tv.garverio.core.session.OpenResult
import tv.garverio.core.session.TvSession
import tv.garverio.stubs.tv.ApkFile
import tv.garverio.stubs.tv.ApkInfo
import tv.garverio.stubs.tv.StandInTv

/** Sessions opened through [AdbSessionManager] as the app graph builds it, against the stand-in TV. */
class AdbSessionManagerTest {
    /**
     * Started at construction; JUnit builds a new instance per test method, so each test gets its
     * own TV and port.
     */
    private val tv = StandInTv().start()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others launched in this
     * scope; the scope is passed to the manager and cancelled in tearDown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val signer = SoftwareRsaAdbSigner(SoftwareRsaAdbSigner.generateKeyPair())
    private val sessions = AdbSessionManager(PlainSocketFactory(), signer, null, SystemClock, scope)
    private val endpoint = Endpoint.PlainTcp("127.0.0.1", tv.port)
    /**
     * The id every open is expected to reach, derived from the TV's serial and device props;
     * getValue throws if either prop is missing.
     */
    private val tvId = Identity.tvId(tv.state.data.props.getValue("ro.serialno"), tv.state.data.props.getValue("ro.product.device"))

    @After
    fun tearDown() = runBlocking {
        // Sessions close while the scope and the TV are still running, before either is shut down.
        sessions.closeAll()
        scope.cancel()
        tv.close()
    }

    /**
     * withTimeout caps each open at 20 000 ms and throws instead of returning if the manager
     * stalls; the default callback ignores the fingerprint offered while the TV waits for the key
     * to be allowed.
     */
    private fun open(expected: TvId = tvId, onAwaitingAllow: suspend (String) -> Unit = {}): OpenResult =
        runBlocking { withTimeout(20_000) { sessions.open(endpoint, expected, onAwaitingAllow) } }

    /**
     * The cast to Ok makes a failed open show up as a ClassCastException in the calling test.
     */
    private fun session(): TvSession = (open() as OpenResult.Ok).session

    /**
     * Lower-case hex with two digits per byte, the form compared with the session's reported
     * remote digest.
     */
    private fun sha256(bytes: ByteArray) = Sha256(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })

    /**
     * Writes the bytes to a temp file removed at JVM exit and describes it by digest, size and
     * path, the form push and installStream take.
     */
    private fun blob(bytes: ByteArray): BlobRef {
        val f = File.createTempFile("blob", ".bin").apply { deleteOnExit(); writeBytes(bytes) }
        return BlobRef(sha256(bytes), bytes.size.toLong(), f.path)
    }

    @Test
    fun aSessionRunsShellLinesMovesFilesAndInstalls() = runBlocking {
        // Records what onAwaitingAllow is handed, so the test can show the open asked for the
        // signer's key to be allowed.
        var offered: String? = null
        val session = (open { offered = it } as OpenResult.Ok).session
        assertEquals(signer.fingerprint, offered)
        // Only the part of the public key line before its first space is searched for in the TV's
        // adb_keys.
        assertTrue(tv.exec("cat /data/misc/adb/adb_keys").stdout.contains(signer.publicKeyLine.substringBefore(' ')))
        assertEquals(tvId, session.identity.tvId)
        assertEquals(tv.state.data.props["ro.product.model"], session.identity.model)

        // A failing command still yields a result, with a nonzero exit and stderr text, rather
        // than an exception.
        val listed = session.exec(ShellLine("ls /no/such/dir"), ExecSpec())
        assertTrue(listed.exit != 0 && listed.stderr.isNotEmpty())
        // getprop's stdout ends in a newline, which is why the expected value has one appended.
        assertEquals(tv.state.data.props["ro.build.version.sdk"] + "\n", session.exec(ShellLine("getprop ro.build.version.sdk"), ExecSpec()).stdout)

        // 200 000 bytes whose values are the index times 31 cut to a byte; the pull limit of 1 000
        // 000 is above this size.
        val bytes = ByteArray(200_000) { (it * 31).toByte() }
        val dest = RemotePath(RemoteDir.TMP, listOf("blob.bin"))
        assertEquals(sha256(bytes), session.push(blob(bytes), dest).remoteSha256)
        assertArrayEquals(bytes, session.pull(dest, 1_000_000))

        val apk = ApkFile.build(ApkInfo("com.example.standin", 7, "1.7", emptyList(), emptyList(), emptyList()), "CN=Stand-in test".toByteArray())
        // A file that does not match its digest is refused before the TV gets it to install.
        val unlike = blob(apk).copy(sha256 = sha256(byteArrayOf(1)))
        // runBlocking inside the lambda, because assertThrows takes a plain function while
        // installStream suspends.
        assertThrows(AdbException::class.java) { runBlocking { session.installStream(unlike, apk.size.toLong()) {} } }
        // Waits up to 10 s until no install process is left on the TV, so the check below sees a
        // settled package list.
        withTimeout(10_000) { while (tv.state.processes().any { it.cmdline.startsWith("cmd package install") }) delay(20) }
        assertNull(tv.state.data.pkg("com.example.standin"))
        // Only the blob whose digest matches installs, and the versionCode 7 given in ApkInfo then
        // shows in the TV's data.
        assertEquals(InstallOutcome.Installed, session.installStream(blob(apk), apk.size.toLong()) {})
        assertEquals(7L, tv.state.data.pkg("com.example.standin")?.versionCode)
    }

    @Test
    fun refusedOpensCarryTheirReason() {
        // Expecting a different id gives WrongTv, carrying the expected id first and the TV's real
        // one second.
        assertEquals(OpenResult.Failed(AdbError.Policy.WrongTv(TvId("0123456789abcdef"), tvId)), open(TvId("0123456789abcdef")))
        // With shell_v2 missing from the advertised features the open fails as NoShellV2; the next
        // line puts the feature back.
        tv.features = listOf("cmd")
        assertEquals(OpenResult.Failed(AdbError.Transport.NoShellV2), open())
        tv.features = listOf("shell_v2", "cmd")
        tv.allowNewKeys = false
        // A manager with a new key meets a TV that takes no new keys, so auth fails as Denied;
        // this open has no timeout around it.
        val stranger = AdbSessionManager(PlainSocketFactory(), SoftwareRsaAdbSigner(SoftwareRsaAdbSigner.generateKeyPair()), null, SystemClock, scope)
        assertEquals(OpenResult.Failed(AdbError.Auth.Denied), runBlocking { stranger.open(endpoint, tvId) {} })
    }

    @Test
    fun aDroppedConnectionReconnects() = runBlocking {
        val session = session()
        // The hold taken before the drop is closed at the end of the test.
        val hold = session.hold()
        // Unconfined starts the collector at once, before the drop, so the Reconnecting state
        // cannot pass unseen.
        val dropped = async(Dispatchers.Unconfined) { session.state.first { it is ConnectionState.Reconnecting } }
        tv.dropConnections()
        withTimeout(10_000) {
            dropped.await()
            session.state.first { it is ConnectionState.Connected }
        }
        // A command on the same session object after the reconnect must succeed.
        assertEquals(0, session.exec(ShellLine("getprop ro.serialno"), ExecSpec()).exit)
        hold.close()
    }
}
