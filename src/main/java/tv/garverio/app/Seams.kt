package tv.garverio.app

import tv.garverio.core.backup.RestoreBundleWriter
import tv.garverio.core.backup.RestoreNote
import tv.garverio.core.backup.TvRestoreFiles
import tv.garverio.core.engine.Engine
import tv.garverio.core.engine.Journal
import tv.garverio.core.flows.KeyInfo
import tv.garverio.core.ops.ConfigTransport
import tv.garverio.core.planner.Planner
import tv.garverio.core.probe.Prober
import tv.garverio.core.registry.ArtifactFetcher
import tv.garverio.core.registry.HttpFetcher
import tv.garverio.core.registry.Registry
import tv.garverio.core.session.SessionManager
import tv.garverio.core.spec.FactsTable
import tv.garverio.core.spec.ProfileSource
import tv.garverio.core.spec.ThemeSource
import tv.garverio.core.store.BlobStore
import tv.garverio.core.store.SnapshotStore
import tv.garverio.core.trust.ApkInspector
import tv.garverio.core.trust.CurtainPin
import tv.garverio.core.trust.LauncherPin

/**
 * The Core services handed across as one object rather than a sprawl of arguments, typed as the
 * Core interfaces.
 */
internal data class Seams(
  val sessions: SessionManager,
  val keyInfo: KeyInfo,
  val prober: Prober,
  val profiles: ProfileSource,
  val facts: FactsTable,
  val themes: ThemeSource,
  val planner: Planner,
  val engine: Engine,
  val journal: Journal,
  val configTransport: ConfigTransport,
  val snapshots: SnapshotStore,
  val restoreFiles: TvRestoreFiles,
  val restoreNote: RestoreNote,
  val bundleWriter: RestoreBundleWriter,
  val blobs: BlobStore,
  val launcherPin: LauncherPin,
  val registry: Registry,
  val fetcher: ArtifactFetcher,
  val inspector: ApkInspector,
  val http: HttpFetcher,
  val curtainPin: CurtainPin,
)
