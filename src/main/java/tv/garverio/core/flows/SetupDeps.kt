package tv.garverio.core.flows

import tv.garverio.core.backup.RestoreNote
import tv.garverio.core.discovery.Discovery
import tv.garverio.core.engine.Engine
import tv.garverio.core.probe.LaunchableApps
import tv.garverio.core.probe.Prober
import tv.garverio.core.probe.SavedWifiOwners
import tv.garverio.core.session.SessionManager
import tv.garverio.core.spec.FactsTable
import tv.garverio.core.spec.ProfileSource
import tv.garverio.core.spec.ThemeSource
import tv.garverio.core.store.BlobStore
import tv.garverio.core.store.Clock
import tv.garverio.core.store.SnapshotStore
import tv.garverio.core.store.TvRepository
import tv.garverio.core.trust.CurtainPin
import tv.garverio.core.trust.LauncherPin

/**
 * The dependencies the setup flows need, bundled in one holder.
 */
class SetupDeps(
    val discovery: Discovery,
    val sessions: SessionManager,
    val prober: Prober,
    val profiles: ProfileSource,
    val facts: FactsTable,
    val runner: PlanRunner,
    val engine: Engine,
    val gate: GateKeeper,
    val tvs: TvRepository,
    val snapshots: SnapshotStore,
    val ledger: RunLedger,
    val launcherPin: LauncherPin,
    val themes: ThemeSource,
    val restorePoint: RestorePointWriter,
    val restoreNote: RestoreNote,
    val sessionEnd: SessionEnd,
    val access: TvAccess,
    val clock: Clock,
    val copy: FlowCopy,
    val blobs: BlobStore,
    val encoder: ConfigEncoder = ConfigEncoder.codec,
    val dock: DockPicker = DockPicker.ranking,
    /** Defaults to reporting the screen as locked. */
    val screenLock: ScreenLock = ScreenLock { true },
    /** Defaults to an empty redacted text. */
    val diagnostics: Diagnostics = object : Diagnostics {
        // This default does no I/O and never actually suspends, so callers awaiting it get the
        // text straight away.
        override suspend fun redactedText(): String = ""
    },
    val locale: () -> String = { "en" },
    val pollMs: Long = 2_000L,
    /** The launchable-apps slice, when the host's prober also provides it. */
    val launchable: LaunchableApps? = prober as? LaunchableApps,
    /** Functional-flow diagnostics tap. Defaults to [FlowLog.none]. */
    val log: FlowLog = FlowLog.none,
    /** The in-app home preferences slice; null by default. */
    val homePrefs: HomePrefs? = null,
    /** Curtain PIN slice; null by default. */
    val curtainPin: CurtainPin? = null,
    /** Saved-Wi-Fi slice of the same prober impl, when it provides it. */
    val savedWifi: SavedWifiOwners? = prober as? SavedWifiOwners,
    /** Setup path gates. Defaults to [StoreRules.FULL]. */
    val store: StoreRules = StoreRules.FULL,
    /** Persisted decisions for the in-app home. Defaults to null = nothing recorded. */
    val homeDecisions: HomeDecisions? = null,
)
