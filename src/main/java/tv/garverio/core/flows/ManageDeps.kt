/*
 * Bundles the core services that several flows need into one object built in the constructor, and
 * adds three small lookups over them. tv() scans the repository's current device list, profileOf()
 * matches a device's profile id against the full list loaded from the profile source, and nameOf()
 * passes the facts table to AppNames. Some defaults are built from other parameters: about from
 * appVersion and homeDecisions from documents. Passing a different documents store therefore also
 * changes the store that the default homeDecisions uses. Without an explicit openWrites, each
 * instance gets its own new OpenWrites.
 */
package tv.garverio.core.flows

import tv.garverio.core.backup.RestoreBundleWriter
import tv.garverio.core.discovery.Discovery
import tv.garverio.core.engine.Engine
import tv.garverio.core.model.Profile
import tv.garverio.core.model.Tv
import tv.garverio.core.model.TvId
import tv.garverio.core.ops.ConfigTransport
import tv.garverio.core.probe.Prober
import tv.garverio.core.registry.ArtifactFetcher
import tv.garverio.core.registry.Registry
import tv.garverio.core.session.SessionManager
import tv.garverio.core.spec.AppNames
import tv.garverio.core.spec.FactsTable
import tv.garverio.core.spec.ProfileSource
import tv.garverio.core.spec.ThemeSource
import tv.garverio.core.store.BlobStore
import tv.garverio.core.store.Clock
import tv.garverio.core.store.DocumentStore
import tv.garverio.core.store.SnapshotStore
import tv.garverio.core.store.TvRepository
import tv.garverio.core.trust.ApkInspector
import tv.garverio.core.trust.LauncherPin
import java.util.concurrent.CancellationException
import tv.garverio.core.model.PackageName

/**
 * Ссылки на ядро, которые нужны нескольким сценариям сразу — одним пакетом.
 * Это сами зависимости + общие хелперы.
 */
class ManageDeps(
    val tvs: TvRepository,
    val sessions: SessionManager,
    val discovery: Discovery,
    val access: TvAccess,
    val gate: GateKeeper,
    val runner: PlanRunner,
    val engine: Engine,
    val ledger: RunLedger,
    val prober: Prober,
    val profiles: ProfileSource,
    val facts: FactsTable,
    val snapshots: SnapshotStore,
    val documents: DocumentStore,
    val blobs: BlobStore,
    val themes: ThemeSource,
    val launcherPin: LauncherPin,
    val configTransport: ConfigTransport,
    val restorePoint: RestorePointWriter,
    val bundleWriter: RestoreBundleWriter,
    val registry: Registry,
    val fetcher: ArtifactFetcher,
    val inspector: ApkInspector,
    val cardDetector: CardAnswerDetector,
    val sessionEnd: SessionEnd,
    val homePrefs: HomePrefs,
    val appPrefs: AppPrefs,
    val keyInfo: KeyInfo,
    val updates: UpdateChecker,
    val diagnostics: Diagnostics,
    val clock: Clock,
    val copy: FlowCopy,
    val encoder: ConfigEncoder = ConfigEncoder.codec,
    val appVersion: String = "0.2.0",
    val openWrites: OpenWrites = OpenWrites(),
    val store: StoreRules = StoreRules.FULL,
    val about: AppAbout = AppAbout(appVersion, "full", "", ""),
    val homeDecisions: HomeDecisions = HomeDecisions(documents),
) {
    /** Знакомое устройство из зарегистрированных по id (null, если такого нет). */
    fun tv(id: TvId): Tv? = tvs.tvs.value.firstOrNull { it.id == id }

    /** Профиль, привязанный к устройству (null, если не задан, не найден или не загрузился). */
    suspend fun profileOf(tv: Tv): Profile? {
        // A device with no profile id returns null before any loading happens.
        val id = tv.profileId ?: return null
        // Отмену корутины пробрасываем, прочие ошибки загрузки дают null
        val all = try {
            // The whole profile list is loaded on every call, since nothing here caches it.
            profiles.all()
        } catch (e: CancellationException) {
            // Kotlin coroutine cancellation uses this exception type, so catching it under
            // Throwable would let a cancelled caller carry on as though loading had only failed.
            throw e
        } catch (e: Throwable) {
            // Because Throwable is caught, Errors also end here, and the caller cannot tell a
            // failed load from a missing profile.
            null
        }
        // With duplicate ids the first match wins: for the list [A(id=1), B(id=1)], the result is
        // A.
        return all?.firstOrNull { it.id == id }
    }

    /** Читаемое название приложения по имени пакета. */
    fun nameOf(pkg: PackageName, label: String? = null): String = AppNames.of(pkg, facts, label)
}
