/*
 * Wires the app's setup and manage flows the way the app does, over a StandInTv reached through a
 * loopback socket, and exposes the machines' dependencies as setupDeps and manageDeps. Machines
 * run on one single-thread dispatcher through scope, while the engine and ADB sessions run on
 * Dispatchers.Default through work. Outside services give fixed answers: discovery finds nothing
 * and only dials the TV's port, the credential prompt passes unless refuse is set, copy returns
 * resource keys, and fetching or inspecting artifacts fails. Tests drive a machine with intents,
 * then block in await until its state flow shows what they expect.
 */
package tv.garverio.core.flows

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import tv.garverio.adb.session.AdbSessionManager
import tv.garverio.adb.session.SystemClock
import tv.garverio.adb.wire.AdbSocket
import tv.garverio.adb.wire.SocketFactory
import tv.garverio.adb.wire.SoftwareRsaAdbSigner
import tv.garverio.android.platform.PlainSocketFactory
import tv.garverio.core.backup.DefaultTvRestoreFiles
import tv.garverio.core.backup.DocumentSnapshotStore
import tv.garverio.core.backup.PlainRestoreNote
import tv.garverio.core.backup.ZipRestoreBundleWriter
import tv.garverio.core.discovery.Discovery
import tv.garverio.core.discovery.DiscoveryEvent
import tv.garverio.core.engine.DefaultEngine
import tv.garverio.core.engine.DocumentPlanStore
import tv.garverio.core.engine.FileJournal
import tv.garverio.core.engine.FileOverlayTransport
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.Endpoint
import tv.garverio.core.model.LauncherArtifact
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.TvId
import tv.garverio.core.ops.ShellRenderer
import tv.garverio.core.planner.DefaultPlanner
import tv.garverio.core.probe.AdbProber
import tv.garverio.core.registry.ArtifactFetcher
import tv.garverio.core.registry.FetchFailure
import tv.garverio.core.registry.FetchResult
import tv.garverio.core.registry.IndexRegistry
import tv.garverio.core.registry.UrlConnectionFetcher
import tv.garverio.core.spec.BundledFactsTable
import tv.garverio.core.spec.BundledProfileSource
import tv.garverio.core.spec.BundledThemeSource
import tv.garverio.core.spec.PackageFacts
import tv.garverio.core.store.CredentialGate
import tv.garverio.core.store.DocumentStore
import tv.garverio.core.store.GateIssuer
import tv.garverio.core.store.GateMethod
import tv.garverio.core.store.GatePass
import tv.garverio.core.store.GateResult
import tv.garverio.core.trust.ApkInspector
import tv.garverio.core.trust.LauncherPin
import tv.garverio.stubs.tv.Pkg
import tv.garverio.stubs.tv.StandInTv
import tv.garverio.stubs.tv.TvData
import tv.garverio.core.registry.DiskBlobStore
import tv.garverio.core.model.ArtifactRef

/**
 * The flows as the app wires them, over the stand-in TV on 127.0.0.1. The TV's port is the one
 * setting: the socket factory and the port probe dial it whatever address the flow was given.
 * The stand-in has our home screen app installed already, signed as [LAUNCHER_SIGNER].
 */
class FlowsRig(dir: File) : AutoCloseable {
    val tv = StandInTv(TvData.load()).start()

    /** The machines run on one thread, as on the app's main thread; the engine and sessions elsewhere. */
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Machine scope on the single thread; close cancels it before it shuts the executor down.
     */
    val scope = CoroutineScope(SupervisorJob() + main)
    /**
     * Engine and session jobs run here, and close cancels this scope as well.
     */
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Answers the prompt with a pass and counts the prompts; [refuse] makes it fail. */
    @Volatile var refuse = false
    /**
     * Incremented on every prompt, whether refused or passed; tests reset it to count prompts from
     * a chosen point.
     */
    @Volatile var prompts = 0

    private val docs = Documents()
    private val clock = SystemClock
    private val signer = SoftwareRsaAdbSigner(SoftwareRsaAdbSigner.generateKeyPair())
    /**
     * network() always returns this flow, which reports a connected network at 127.0.0, and
     * nothing here changes it.
     */
    private val network = MutableStateFlow(DiscoveryEvent.NetworkState(true, "127.0.0"))
    private val discovery = object : Discovery {
        override fun discover(): Flow<DiscoveryEvent> = emptyFlow()
        override fun network(): StateFlow<DiscoveryEvent.NetworkState> = network
        // Ignores the port the caller means and tries a plain TCP connect to host at the TV's port
        // within timeoutMs; any exception counts as no TV.
        override suspend fun probe5555(host: String, timeoutMs: Long): Boolean = withContext(Dispatchers.IO) {
            runCatching { Socket().use { it.connect(InetSocketAddress(host, tv.port), timeoutMs.toInt()) } }.isSuccess
        }
    }
    private val sockets = object : SocketFactory {
        // Every endpoint, whatever its kind, becomes a plain TCP connection to its host at the
        // TV's port.
        override suspend fun connect(endpoint: Endpoint, timeoutMs: Long): AdbSocket =
            PlainSocketFactory().connect(Endpoint.PlainTcp(endpoint.host, tv.port), timeoutMs)
    }
    private val gateway = object : CredentialGate {
        @OptIn(GateIssuer::class)
        override suspend fun confirm(tvId: TvId, title: String, subtitle: String): GateResult {
            // Each call counts one prompt; unless refuse is set, it issues a pass good for 600,000
            // ms from now.
            prompts++
            val now = clock.nowMs()
            return if (refuse) GateResult.Failed else GateResult.Passed(GatePass(tvId, GateMethod.NONE, now, now + 600_000))
        }
    }
    private val copy = object : FlowCopy {
        // Returns the key's resource value instead of text, so a test can compare a card's text
        // with CopyKey values directly; dates come out as raw epoch milliseconds.
        override fun text(key: CopyKey, args: Map<String, Any?>) = key.res
        override fun date(epochMs: Long) = epochMs.toString()
        override fun dateTime(epochMs: Long) = epochMs.toString()
    }
    private val blobs = DiskBlobStore(File(dir, "blobs"), File(dir, "bundled"), { null })
    /**
     * The bytes of the bundled launcher artifact; the pin hashes them both as the artifact's hash
     * and inside its blob reference.
     */
    private val launcherBytes = "stand-in home screen".toByteArray()
    private val launcherPin = object : LauncherPin {
        // Each call writes the launcher bytes to launcher.apk in dir and returns an artifact that
        // points at that file, with the hash of LAUNCHER_SIGNER as the signer digest.
        override fun bundled() = LauncherArtifact(
            Launcher.pkg, 6, "2.5", sha256(launcherBytes), sha256(LAUNCHER_SIGNER.toByteArray()),
            BlobRef(sha256(launcherBytes), launcherBytes.size.toLong(), File(dir, "launcher.apk").apply { writeBytes(launcherBytes) }.path),
        )
    }

    /**
     * Sessions go through the redirecting socket factory and run in work.
     */
    val sessions = AdbSessionManager(sockets, signer, null, clock, work)
    private val prober = AdbProber(clock)
    private val profiles = BundledProfileSource()
    /**
     * The stand-in's apps by name. Without an entry a name is guessed from the package, and that
     * guess never returns: its affix list is blanked.
     */
    private val facts = BundledFactsTable(
        synchronized(tv.state.lock) { tv.state.data.packages.map { it.name } }
            .associate { PackageName(it) to PackageFacts(it.substringAfterLast('.'), "", "") },
    )
    private val renderer = ShellRenderer()
    private val transport = FileOverlayTransport(prober)
    /**
     * Plans get their ids from SecureIdGen and a 3-second settle wait.
     */
    private val planner = DefaultPlanner(clock, SecureIdGen(clock), renderer, transport, "test", settleSeconds = 3)
    /**
     * The journal lives in dir, and RunLedger reads from this same instance.
     */
    private val journal = FileJournal(dir)
    private val snapshots = DocumentSnapshotStore(docs)
    /**
     * The engine's jobs run in work, not on the machine thread.
     */
    val engine = DefaultEngine(renderer, prober, journal, snapshots, DocumentPlanStore(docs), clock, work, profiles)
    val tvs = DocumentTvRepository(docs)
    val gate = GateKeeper(gateway, clock, copy)
    val ledger = RunLedger(docs, journal)
    /**
     * One runner is shared by setup, manage, the restore point writer and session end.
     */
    private val runner = PlanRunner(planner, engine, gate, ledger, facts, snapshots, prober)
    private val restorePoint = RestorePointWriter(DefaultTvRestoreFiles(clock), blobs, ledger, runner)
    private val access = TvAccess(sessions, discovery, tvs, clock, pollMs = 200, giveUpMs = 5_000)
    private val sessionEnd = SessionEnd(sessions, discovery, tvs, runner, AppForeground(true))
    private val diagnostics = object : Diagnostics {
        override suspend fun redactedText() = "flow log"
    }

    val setupDeps = SetupDeps(
        discovery, sessions, prober, profiles, facts, runner, engine, gate, tvs, snapshots, ledger, launcherPin,
        BundledThemeSource(), restorePoint, PlainRestoreNote(), sessionEnd, access, clock, copy, blobs,
        diagnostics = diagnostics, pollMs = 200,
    )

    /**
     * ManageDeps gets the same runner, engine, gate, ledger and stores as setupDeps, so the manage
     * machines see what setUp did.
     */
    val manageDeps = ManageDeps(
        tvs, sessions, discovery, access, gate, runner, engine, ledger, prober, profiles, facts, snapshots, docs, blobs,
        BundledThemeSource(), launcherPin, transport, restorePoint, ZipRestoreBundleWriter(renderer, clock, "test", profiles),
        IndexRegistry(UrlConnectionFetcher({ false }), docs, clock, null, null),
        object : ArtifactFetcher {
            // Every artifact fetch fails with HOST_NOT_ALLOWED and never reaches the network.
            override suspend fun fetch(ref: ArtifactRef, onProgress: (Long, Long) -> Unit) =
                FetchResult.Failed(FetchFailure.HOST_NOT_ALLOWED, null)
        },
        object : ApkInspector {
            // Any inspection throws, so a flow that reaches an add-on check fails.
            override fun inspect(blob: BlobRef) = error("no add-ons here")
        },
        CardAnswerDetector.unknown, sessionEnd, HomePrefs(docs), AppPrefs(docs),
        object : KeyInfo {
            // Reports the session signer's fingerprint, so app settings show the key that the
            // sessions use; reset does nothing.
            override val fingerprint get() = signer.fingerprint
            override val backing get() = signer.backing.name
            override suspend fun reset() = Unit
        },
        UpdateChecker { "9.9" }, diagnostics, clock, copy, store = StoreRules.PLAY,
    )

    /** A state of [flow] matching [test], waited for at most a minute. */
    fun <S> await(flow: StateFlow<S>, test: (S) -> Boolean): S =
        runBlocking { withTimeoutOrNull(60_000) { flow.first(test) } } ?: throw AssertionError("still at ${flow.value}")

    /** The stand-in's package as it stands now. */
    fun pkg(name: PackageName): Pkg = synchronized(tv.state.lock) { tv.state.data.pkg(name.value)!! }

    /** Sets the stand-in up through the setup machine, to Done, and returns its id. */
    fun setUp(): TvId {
        // A fresh machine. Each intent below is sent only after the state it answers has appeared.
        val m = SetupMachine(setupDeps, scope, SetupStart.Fresh)
        m.intent(SetupIntent.EnterAddress("127.0.0.1"))
        await(m.state) { (it as? SetupState.OpenDoor)?.phase == DoorPhase.IDENTITY }
        m.intent(SetupIntent.ConfirmIdentity)
        await(m.state) { it is SetupState.Found }
        m.intent(SetupIntent.Keep(ADVERTS, false))
        // Keep(ADVERTS, false) replans; waiting for a plan that contains Disable(ADVERTS) skips
        // past the Found state that still holds the old plan.
        await(m.state) { it is SetupState.Found && it.plan.steps.any { s -> s.op == Op.Disable(ADVERTS) } }
        m.intent(SetupIntent.MakeItClean)
        await(m.state) { it is SetupState.Check }
        // Check is the home check; YesISeeIt confirms it, and the run goes on to Done.
        m.intent(SetupIntent.YesISeeIt)
        return (await(m.state) { it is SetupState.Done } as SetupState.Done).tvId
    }

    /**
     * Both scopes are cancelled first, then the executor is closed, then the TV.
     */
    override fun close() {
        scope.cancel()
        work.cancel()
        main.close()
        tv.close()
    }

    /** The app's documents, kept in memory. */
    private class Documents : DocumentStore {
        private val map = ConcurrentHashMap<String, ByteArray>()
        override suspend fun <T> read(path: String, decode: (ByteArray) -> T): T? = map[path]?.let(decode)
        override suspend fun write(path: String, bytes: ByteArray) { map[path] = bytes }
        override suspend fun delete(path: String) { map.remove(path) }
        /**
         * Returns each child name one level below dir, once: keys tvs/a/x, tvs/a/y and tvs/b give
         * a and b for list("tvs").
         */
        override suspend fun list(dir: String): List<String> =
            map.keys.filter { it.startsWith("$dir/") }.map { it.removePrefix("$dir/").substringBefore('/') }.distinct()
    }

    companion object {
        const val LAUNCHER_SIGNER = "CN=Home screen, O=Launcher maker"
        val ADVERTS = PackageName("com.standin.adverts")
        val STOCK = PackageName("com.google.android.tvlauncher")

        /**
         * Lowercase hex SHA-256, two digits per byte.
         */
        fun sha256(bytes: ByteArray) = Sha256(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
    }
}
