/*
 * Builds the app's whole object graph at construction time. Each property is created once, in
 * declaration order, from the context, the store ports and the properties above it, and the same
 * instances are shared. Most of those shared instances are gathered into setupDeps, manageDeps and
 * seams. The factory methods make each screen machine from one of the two deps objects and a scope
 * the caller supplies. The init block starts background work on workScope, and close cancels both
 * graph scopes.
 */
package tv.garverio.app

import android.content.Context
import android.os.Build
import java.io.File
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import tv.garverio.adb.session.AdbSessionManager
import tv.garverio.android.platform.AndroidCredentialGate
import tv.garverio.android.platform.BundledAssets
import tv.garverio.android.platform.FileBlobStore
import tv.garverio.android.platform.FileStore
import tv.garverio.android.platform.KeystoreAdbSigner
import tv.garverio.android.platform.NsdDiscovery
import tv.garverio.android.platform.PackageManagerApkInspector
import tv.garverio.android.platform.PlainSocketFactory
import tv.garverio.core.backup.DefaultTvRestoreFiles
import tv.garverio.core.backup.DocumentSnapshotStore
import tv.garverio.core.backup.PlainRestoreNote
import tv.garverio.core.backup.ZipRestoreBundleWriter
import tv.garverio.core.engine.DefaultEngine
import tv.garverio.core.engine.DocumentPlanStore
import tv.garverio.core.engine.Engine
import tv.garverio.core.engine.FileJournal
import tv.garverio.core.engine.FileOverlayTransport
import tv.garverio.core.flows.AppAbout
import tv.garverio.core.flows.AppForeground
import tv.garverio.core.flows.AppPrefs
import tv.garverio.core.flows.AppSettingsMachine
import tv.garverio.core.flows.CardAnswerDetector
import tv.garverio.core.flows.ConfigEncoder
import tv.garverio.core.flows.DockPicker
import tv.garverio.core.flows.DocumentTvRepository
import tv.garverio.core.flows.FlowLog
import tv.garverio.core.flows.GateKeeper
import tv.garverio.core.flows.HomeDecisions
import tv.garverio.core.flows.HomePrefs
import tv.garverio.core.flows.HomeScreenMachine
import tv.garverio.core.flows.LeftoversMachine
import tv.garverio.core.flows.ManageDeps
import tv.garverio.core.flows.ManageMachine
import tv.garverio.core.flows.ModulesMachine
import tv.garverio.core.flows.OpenWrites
import tv.garverio.core.flows.PlanRunner
import tv.garverio.core.flows.ReportKind
import tv.garverio.core.flows.ReportMachine
import tv.garverio.core.flows.RestorePointMachine
import tv.garverio.core.flows.RestorePointWriter
import tv.garverio.core.flows.RunLedger
import tv.garverio.core.flows.ScreenLock
import tv.garverio.core.flows.SecureIdGen
import tv.garverio.core.flows.SessionEnd
import tv.garverio.core.flows.SetupDeps
import tv.garverio.core.flows.SetupMachine
import tv.garverio.core.flows.SetupStart
import tv.garverio.core.flows.SwitchedOffMachine
import tv.garverio.core.flows.TvAccess
import tv.garverio.core.flows.TvSettingsMachine
import tv.garverio.core.flows.UpdateChecker
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.TvId
import tv.garverio.core.ops.ConfigTransport
import tv.garverio.core.ops.OpRenderer
import tv.garverio.core.ops.ShellRenderer
import tv.garverio.core.planner.DefaultPlanner
import tv.garverio.core.probe.AdbProber
import tv.garverio.core.probe.Prober
import tv.garverio.core.registry.ArtifactFetcher
import tv.garverio.core.registry.IndexBundle
import tv.garverio.core.registry.IndexRegistry
import tv.garverio.core.registry.ResumableArtifactFetcher
import tv.garverio.core.registry.UrlConnectionFetcher
import tv.garverio.core.spec.BundledFactsTable
import tv.garverio.core.spec.BundledThemeSource
import tv.garverio.core.spec.CatalogProfileSource
import tv.garverio.core.store.Clock
import tv.garverio.core.trust.BundledCurtainPin
import tv.garverio.core.trust.BundledLauncherPin
import tv.garverio.core.trust.DownloadHosts
import tv.garverio.core.trust.TrustRoots

/**
 * The app's dependency graph. It wires the concrete ports over the platform implementations and
 * builds the dependencies the setup and manage machines are made from.
 */
public class AppGraph(
    context: Context,
    public val appVersion: String = versionOf(context),
    public val store: StorePorts = Store,
) {
    /**
     * The application context is used, not the one passed in, because discovery, the credential
     * gate, the copy, the blob store, the inspector, the engine wrapper and the locale lambda keep
     * it for the graph's lifetime.
     */
    private val app = context.applicationContext
    /** Graph-lifetime scope on the main dispatcher. */
    public val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** Graph-lifetime scope off the main thread. */
    public val workScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * This one clock goes to id generation, the credential gate, sessions, probing, planning, the
     * engine, restore files, the bundle writer, the gate and TV access, so they all share one time
     * source.
     */
    public val clock: Clock = AppClock
    /**
     * The zone is read once here. restoreFiles and bundleWriter get this value, so a later change
     * to the system time zone does not reach them while this graph lives.
     */
    public val zone: ZoneId = ZoneId.systemDefault()
    public val idGen: SecureIdGen = SecureIdGen(clock)
    /**
     * The files dir "v1" subdirectory is the root for the document store and the journal. Changing
     * the name makes both look in a different directory.
     */
    public val dataDir: File = File(app.filesDir, "v1")
    public val documents: FileStore = FileStore(dataDir)
    /**
     * This one repository instance is shared by the live-session engine, TvAccess, SessionEnd and
     * both deps objects.
     */
    public val tvs: DocumentTvRepository = DocumentTvRepository(documents)
    /** Android `NsdManager` discovery. */
    public val discovery: NsdDiscovery = NsdDiscovery(app)
    /** The platform device-credential confirm for gated actions. */
    public val credentialGate: AndroidCredentialGate = AndroidCredentialGate(app, clock)
    /** User-facing copy read from the app resources. */
    public val copy: ResourceFlowCopy = ResourceFlowCopy(app)

    /** Whether the app is in the foreground. */
    public val foreground: AppForeground = AppForeground(false)

    /** The ADB key, created lazily in the Android Keystore. */
    public val signer: DeferredAdbSigner = DeferredAdbSigner(workScope) { KeystoreAdbSigner.create(app) }
    /**
     * Wraps the same deferred signer that sessions signs with. It is internal and is only handed
     * on to seams and manageDeps.
     */
    internal val keyInfo: SignerKeyInfo = SignerKeyInfo(signer)
    /**
     * Sessions sign with the deferred signer and are given workScope, which close cancels.
     */
    public val sessions: AdbSessionManager =
        AdbSessionManager(PlainSocketFactory(), signer, null, clock, workScope)
    /**
     * Both entries map to the same value, which is also the planner's curtainSigner below, so all
     * three must change together.
     */
    public val prober: Prober = AdbProber(
        clock,
        known = mapOf(
            Sha256("42692e10a44562f47ed63275578589ee61dae2356ff97f584ab8a59d56dc6bdd") to
                Sha256("576418154bec6505bfc709ccaa6ae85b6e09d98eb89f4a25147ca1b4b0505132"),
            Sha256("eb21e112c97121a3ed7f4db1c7fbf2169bc172a14bb3f8ca781079de4651662e") to
                Sha256("576418154bec6505bfc709ccaa6ae85b6e09d98eb89f4a25147ca1b4b0505132"),
        ),
    )
    /**
     * Profiles are built from the app context and the session manager. The same instance goes to
     * the planner, the engine, the bundle writer and both deps objects.
     */
    public val profiles: CatalogProfileSource = catalogProfiles(app, sessions)
    /**
     * Facts, shared with the runner, seams and both deps objects.
     */
    public val facts: BundledFactsTable = BundledFactsTable()
    /**
     * The renderer is shared by the planner, the engine and the restore bundle writer.
     */
    public val renderer: OpRenderer = ShellRenderer()

    /**
     * The overlay transport is built over the prober above. The planner, seams and manageDeps all
     * get this same instance.
     */
    public val configTransport: ConfigTransport = FileOverlayTransport(prober)
    /**
     * curtainSigner must match the values in the prober's known map above. The TV's updaters stay
     * protected exactly when updatesMayGoOff is false.
     */
    public val planner: DefaultPlanner = DefaultPlanner(
        clock = clock, idGen = idGen, renderer = renderer, configTransport = configTransport,
        appVersion = appVersion,
        profiles = profiles,
        curtainSigner = Sha256("576418154bec6505bfc709ccaa6ae85b6e09d98eb89f4a25147ca1b4b0505132"),
        keepUpdatesOn = !store.updatesMayGoOff,
    )
    /**
     * Snapshots and plans sit on the same document store as the TV repository, while the journal
     * writes directly under dataDir.
     */
    public val snapshots: DocumentSnapshotStore = DocumentSnapshotStore(documents)
    public val journal: FileJournal = FileJournal(dataDir)
    public val plans: DocumentPlanStore = DocumentPlanStore(documents)
    /** The default engine, wrapped with live sessions and subscriptions. */
    public val engine: Engine = SubscriptionEngine(
        app,
        LiveSessionEngine(
            DefaultEngine(renderer, prober, journal, snapshots, plans, clock = clock, scope = workScope,
                profiles = profiles),
            sessions,
            tvs,
        ),
    )

    /**
     * Restore file naming is given the clock and the zone read once at construction.
     */
    public val restoreFiles: DefaultTvRestoreFiles = DefaultTvRestoreFiles(clock, zone)
    public val restoreNote: PlainRestoreNote = PlainRestoreNote()
    /**
     * The bundle writer uses the same renderer, profiles, version and zone as the rest of the
     * graph.
     */
    public val bundleWriter: ZipRestoreBundleWriter = ZipRestoreBundleWriter(renderer, clock, appVersion, profiles, zone)

    /**
     * This one blob store backs themes, both pins and the resumable fetcher, which takes it twice
     * as separate arguments.
     */
    public val blobs: FileBlobStore = FileBlobStore(app)

    /** Bundled themes materialized into the blob store; failures are only logged. */
    public val themes: MaterializedThemeSource =
        MaterializedThemeSource(BundledThemeSource(), blobs) { m, t -> CytLog.w(m, t) }
    /**
     * The APK inspector is used by the resumable fetcher and both deps objects.
     */
    public val inspector: PackageManagerApkInspector = PackageManagerApkInspector(app)
    /**
     * Both pins read from the blob store above.
     */
    public val launcherPin: BundledLauncherPin = BundledLauncherPin(blobs)
    public val curtainPin: BundledCurtainPin = BundledCurtainPin(blobs)

    /** The single download gate: every fetch checks its host against the store's host list. */
    private val hostAllowed: (String) -> Boolean = { DownloadHosts.isAllowed(it, store.hosts) }
    /**
     * Every request made through this fetcher goes through hostAllowed. Because the lambda reads
     * store.hosts on each call, this applies to the registry, the artifact fetcher and the update
     * checker.
     */
    public val http: UrlConnectionFetcher = UrlConnectionFetcher(hostAllowed)
    /**
     * A missing or unreadable seed index is logged and becomes null. Graph construction carries
     * on, and the registry receives the null.
     */
    public val seedIndex: IndexBundle? = runCatching { BundledAssets.seedIndex(app) }
        .onFailure { CytLog.w("seed index missing", it) }
        .getOrNull()
    /**
     * The registry uses the host-checked fetcher, the document store and the TrustRoots index
     * verifier. Its restore runs in init only when the store rules allow add-ons.
     */
    public val registry: IndexRegistry = IndexRegistry(
        http, documents, clock,
        seedIndex, null, TrustRoots.indexVerifier(),
    )
    /**
     * Store-specific add-on downloads, limited to what the index lists as installable. A store
     * without an add-on path refuses every download.
     */
    public val fetcher: ArtifactFetcher = store.addOnFetcher {
        // The resumable fetcher applies the same host check as http. The wrapper receives a lambda
        // rather than an index, so each use goes back to registry.installableIndex(). When the
        // store gives no add-on fetcher, the null falls through to Store.NoAddOns.
        InstallableOnlyFetcher(ResumableArtifactFetcher(http, blobs, blobs, inspector, hostAllowed)) {
            registry.installableIndex()
        }
    } ?: Store.NoAddOns

    /**
     * Seams bundles the same instances built above, so nothing in it is a separate copy.
     */
    internal val seams: Seams = Seams(
        sessions = sessions, keyInfo = keyInfo, prober = prober, profiles = profiles,
        facts = facts, themes = themes, planner = planner, engine = engine, journal = journal,
        configTransport = configTransport, snapshots = snapshots,
        restoreFiles = restoreFiles, restoreNote = restoreNote, bundleWriter = bundleWriter,
        blobs = blobs, launcherPin = launcherPin,
        registry = registry, fetcher = fetcher, inspector = inspector, http = http,
        curtainPin = curtainPin,
    )

    /**
     * The gate joins the platform credential confirm with the clock and the user-facing copy.
     */
    public val gate: GateKeeper = GateKeeper(credentialGate, clock, copy)
    /**
     * The ledger keeps run records in the document store alongside the journal.
     */
    public val ledger: RunLedger = RunLedger(documents, journal)
    /**
     * The runner is the one place the planner, engine, gate, ledger, facts, snapshots and prober
     * meet. Both deps objects share it.
     */
    public val runner: PlanRunner = PlanRunner(planner, engine, gate, ledger, facts, snapshots, prober)
    /**
     * Restore points are written through the same ledger and runner.
     */
    public val restorePoint: RestorePointWriter = RestorePointWriter(restoreFiles, blobs, ledger, runner)
    public val access: TvAccess = TvAccess(sessions, discovery, tvs, clock = clock)
    /**
     * SessionEnd reads the foreground flag that starts as false.
     */
    public val sessionEnd: SessionEnd = SessionEnd(sessions, discovery, tvs, runner, foreground)
    public val homePrefs: HomePrefs = HomePrefs(documents)
    public val appPrefs: AppPrefs = AppPrefs(documents)
    /**
     * A single OpenWrites instance is created here and is passed only to manageDeps.
     */
    public val openWrites: OpenWrites = OpenWrites()
    /**
     * The header text is built each time the lambda runs, from the app version and the SDK level.
     */
    public val diagnostics: LogDiagnostics = LogDiagnostics {
        "Clean Your TV $appVersion, Android ${Build.VERSION.SDK_INT}"
    }
    /**
     * The about data is fixed at construction: the version, the store flavour, the phone name from
     * the companion and the Android release.
     */
    public val about: AppAbout = AppAbout(
        version = appVersion,
        flavour = store.flavour,
        phone = phoneName(),
        phoneAndroid = "Android ${Build.VERSION.RELEASE}",
    )
    public val homeDecisions: HomeDecisions = HomeDecisions(documents)
    /**
     * Each check asks the credential gate again, so a screen lock added or removed while the app
     * runs is seen on the next call.
     */
    public val screenLock: ScreenLock = ScreenLock { credentialGate.hasScreenLock() }
    /**
     * The update checker is given the host-checked fetcher, so its requests obey the same host
     * list.
     */
    public val updates: UpdateChecker = store.updateChecker(http)

    /**
     * Setup machines are built from this one object. The locale lambda reads the configuration on
     * each call rather than once.
     */
    public val setupDeps: SetupDeps = SetupDeps(
        discovery = discovery, sessions = sessions, prober = prober, profiles = profiles,
        facts = facts, runner = runner, engine = engine, gate = gate, tvs = tvs,
        snapshots = snapshots, ledger = ledger, launcherPin = launcherPin, themes = themes,
        restorePoint = restorePoint, restoreNote = restoreNote, sessionEnd = sessionEnd,
        access = access, clock = clock, copy = copy, blobs = blobs,
        encoder = ConfigEncoder.codec, dock = DockPicker.ranking,
        screenLock = screenLock,
        diagnostics = diagnostics,
        // The first locale of the app's configuration, as a language tag.
        locale = { app.resources.configuration.locales[0].toLanguageTag() },
        log = FlowLog { CytLog.i(it) }, homePrefs = homePrefs,
        curtainPin = curtainPin,
        store = store.rules, homeDecisions = homeDecisions,
    )
    /**
     * All manage-side machines share this one object, so they see the same repository, runner,
     * ledger, open writes and fetcher. cardDetector is fixed to CardAnswerDetector.unknown.
     */
    public val manageDeps: ManageDeps = ManageDeps(
        tvs = tvs, sessions = sessions, discovery = discovery, access = access,
        gate = gate, runner = runner, engine = engine, ledger = ledger, prober = prober,
        profiles = profiles, facts = facts, snapshots = snapshots, documents = documents, blobs = blobs,
        themes = themes, launcherPin = launcherPin, configTransport = configTransport,
        restorePoint = restorePoint, bundleWriter = bundleWriter,
        registry = registry, fetcher = fetcher, inspector = inspector,
        cardDetector = CardAnswerDetector.unknown,
        sessionEnd = sessionEnd, homePrefs = homePrefs, appPrefs = appPrefs,
        keyInfo = keyInfo,
        updates = updates,
        diagnostics = diagnostics,
        clock = clock, copy = copy,
        encoder = ConfigEncoder.codec,
        appVersion = appVersion,
        openWrites = openWrites,
        store = store.rules,
        about = about,
        homeDecisions = homeDecisions,
    )

    // Start-up work: warm the key, restore the module index and store the theme wallpapers.
    init {
        // Warming the key is started before the background launches below.
        signer.warmUp()
        // The stored module index is restored only when the store rules allow add-ons. Otherwise
        // the registry keeps whatever its constructor set up.
        if (store.rules.addOns) {
            workScope.launch {
                // A failed restore is logged and does not fail the graph.
                runCatching { registry.restore() }
                    .onFailure { CytLog.w("module index restore failed", it) }
            }
        }
        // Theme preparation is launched whatever the store rules are, and its failure is only
        // logged.
        workScope.launch {
            runCatching { themes.prepare() }
                .onFailure { CytLog.w("theme wallpapers not stored", it) }
        }
    }

    /** The one point a screen's setup or manage machine is made. */
    public fun setup(scope: CoroutineScope, start: SetupStart): SetupMachine = SetupMachine(setupDeps, scope, start)
    /**
     * Each factory call makes a new machine from the shared deps. The scope is the caller's, not
     * scope or workScope.
     */
    public fun manage(scope: CoroutineScope, tvId: TvId?): ManageMachine = ManageMachine(manageDeps, scope, tvId)
    public fun switchedOff(scope: CoroutineScope, tvId: TvId): SwitchedOffMachine =
        SwitchedOffMachine(manageDeps, scope, tvId)
    public fun leftovers(scope: CoroutineScope, tvId: TvId): LeftoversMachine =
        LeftoversMachine(manageDeps, scope, tvId)
    public fun homeScreen(scope: CoroutineScope, tvId: TvId): HomeScreenMachine =
        HomeScreenMachine(manageDeps, scope, tvId)
    public fun modules(scope: CoroutineScope, tvId: TvId): ModulesMachine =
        ModulesMachine(manageDeps, scope, tvId)

    public fun restorePoint(scope: CoroutineScope, tvId: TvId): RestorePointMachine =
        RestorePointMachine(manageDeps, scope, tvId)

    public fun tvSettings(scope: CoroutineScope, tvId: TvId): TvSettingsMachine =
        TvSettingsMachine(manageDeps, scope, tvId)

    /**
     * App settings take no TV id and are built from manageDeps like the others.
     */
    public fun appSettings(scope: CoroutineScope): AppSettingsMachine = AppSettingsMachine(manageDeps, scope)

    /**
     * The report takes a nullable TV id, as manage does.
     */
    public fun report(scope: CoroutineScope, kind: ReportKind, tvId: TvId?): ReportMachine =
        ReportMachine(manageDeps, scope, kind, tvId)

    /**
     * Cancelling workScope stops the restore and theme jobs if they are still running. Anything
     * launched into either scope after this is cancelled at once, so the graph cannot be reused.
     */
    public fun close() {
        scope.cancel()
        workScope.cancel()
    }

    public companion object {
        /**
         * The device's display name: "Maker Model", or the model alone when it already
         * starts with the maker's name.
         */
        public fun phoneName(manufacturer: String = Build.MANUFACTURER ?: "", model: String = Build.MODEL ?: ""): String {
            // Uppercasing uses Locale.ROOT, so the result does not depend on the device language.
            val maker = manufacturer.trim().replaceFirstChar { it.uppercase(Locale.ROOT) }
            val name = model.trim()
            // For example, " acme " with "Acme One" gives maker "Acme", and the model already
            // starts with it ignoring case, so the result is "Acme One". With "X1" the result is
            // "Acme X1". An empty manufacturer returns the trimmed model, which may itself be
            // empty.
            return if (maker.isEmpty() || name.startsWith(maker, ignoreCase = true)) name else "$maker $name"
        }

        /**
         * Used as the default for appVersion. A lookup failure or a null versionName both give
         * "unknown".
         */
        public fun versionOf(context: Context): String =
            runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "unknown"
    }
}
