/*
 * Runs DefaultEngine end to end against a StandInTv over a real ADB session on 127.0.0.1. Each
 * test probes the TV with AdbProber, has DefaultPlanner turn a PlanRequest into a Plan, starts the
 * plan, and waits on the engine's per-TV run state for a given RunState type. Each Rig pairs one
 * engine with one session and one journal. Plans and snapshots go to the in-memory Documents that
 * every Rig of a test shares, so a second Rig can resume a run the first one left. Results are
 * read straight from the TV's package table, home component and files under its lock, and from the
 * journal records the run wrote.
 */
package tv.garverio.core.engine

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import tv.garverio.adb.session.AdbSessionManager
import tv.garverio.adb.session.Identity
import tv.garverio.adb.session.SystemClock
import tv.garverio.adb.wire.SoftwareRsaAdbSigner
import tv.garverio.android.platform.PlainSocketFactory
import tv.garverio.core.backup.DocumentSnapshotStore
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Component
import tv.garverio.core.model.EnabledState
import tv.garverio.core.model.Endpoint
import tv.garverio.core.model.GroupDefault
import tv.garverio.core.model.LauncherArtifact
import tv.garverio.core.model.Level
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageEntry
import tv.garverio.core.model.PackageGroup
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.RunToken
import tv.garverio.core.model.SettingKey
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.SnapshotReason
import tv.garverio.core.ops.ShellRenderer
import tv.garverio.core.planner.Choices
import tv.garverio.core.planner.DefaultPlanner
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.PlanRequest
import tv.garverio.core.planner.PlanResult
import tv.garverio.core.planner.WizardWifi
import tv.garverio.core.probe.AdbProber
import tv.garverio.core.session.OpenResult
import tv.garverio.core.spec.FactsTable
import tv.garverio.core.spec.PackageFacts
import tv.garverio.core.spec.ProfileResolution
import tv.garverio.core.spec.ProfileSource
import tv.garverio.core.store.DocumentStore
import tv.garverio.core.store.GateMethod
import tv.garverio.core.store.GatePass
import tv.garverio.core.store.IdGen
import tv.garverio.stubs.tv.StandInTv
import tv.garverio.stubs.tv.TvData

/** Probe, plan and run on the stand-in TV through AdbProber, DefaultPlanner and DefaultEngine. */
class DefaultEngineTest {
    /**
     * Holds the journal folder and the files behind every BlobRef; JUnit creates it before each
     * test and deletes it afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()
    /** The stand-in as shipped: our home screen app is on it, signed as [LAUNCHER_SIGNER]. */
    private val tv = StandInTv(TvData.load()).start()
    /**
     * Every TV started in a test, so tearDown can close each one; the resume test adds a second TV
     * over the same state.
     */
    private val tvs = mutableListOf(tv)
    /**
     * Engines and ADB sessions run in this scope. SupervisorJob keeps one failing child from
     * cancelling the others, and tearDown cancels all of them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A new RSA key for each test instance, used by every session that instance opens.
     */
    private val signer = SoftwareRsaAdbSigner(SoftwareRsaAdbSigner.generateKeyPair())
    /**
     * One plan and snapshot store shared by all Rigs of a test, which lets a later engine find a
     * plan that an earlier one stored.
     */
    private val docs = Documents()
    private val prober = AdbProber(SystemClock)
    /**
     * One planner serves every Rig; its settle wait is 1 second here, against 3 in FlowsRig.
     */
    private val planner = DefaultPlanner(SystemClock, Ids, ShellRenderer(), FileOverlayTransport(prober), "test", settleSeconds = 1)
    /**
     * The key the engine files run state under, built from the TV's serial number and device
     * properties. A second StandInTv over the same state yields the same id, and the resume test
     * depends on that.
     */
    private val tvId = Identity.tvId(tv.state.data.props.getValue("ro.serialno"), tv.state.data.props.getValue("ro.product.device"))

    @After
    fun tearDown() {
        // Engine jobs and sessions are cancelled before the TVs they talk to are closed.
        scope.cancel()
        tvs.forEach { it.close() }
    }

    /** One engine, as the app builds it, over the journal folder and a session to [on]. */
    private inner class Rig(on: StandInTv = tv, val journal: Journal = FileJournal(tmp.root)) {
        /**
         * Built the way the app builds it, except that the profile source never yields a profile.
         * The journal defaults to a FileJournal in the test folder, so two Rigs built with the
         * default read and write the same records.
         */
        val engine = DefaultEngine(ShellRenderer(), prober, journal, DocumentSnapshotStore(docs), DocumentPlanStore(docs), SystemClock, scope, NoProfiles)
        /**
         * Opens a session to the given TV's port and casts the result to OpenResult.Ok, so any
         * other outcome fails the test here with a ClassCastException.
         */
        val session = runBlocking {
            (AdbSessionManager(PlainSocketFactory(), signer, null, SystemClock, scope).open(Endpoint.PlainTcp("127.0.0.1", on.port), tvId) {} as OpenResult.Ok).session
        }

        /**
         * Takes a fresh snapshot on every call, so a plan always starts from the TV as it is now;
         * changes carries the recorded changes that an undo plan needs.
         */
        fun plan(request: PlanRequest, changes: List<ChangeRecord> = emptyList()): PlanResult =
            runBlocking { planner.plan(request, prober.snapshot(session, SnapshotReason.MANUAL), Facts, changes) }

        /** The state shown before the last start: an earlier run's end is not this run's. */
        private var before: RunState? = null

        fun start(plan: Plan) = runBlocking {
            before = engine.runState(tvId).value
            // The plan's own hash and a fresh pass go with the start, and any result other than
            // StartResult.Started fails the test.
            assertEquals(StartResult.Started, engine.start(plan, session, plan.hash, pass()))
        }

        fun <T : RunState> await(type: Class<T>): T = runBlocking {
            // Waits up to 60 seconds for a state of the given type that differs from the one start
            // saved. Run state keeps its latest value, so without that check, awaiting Finished
            // for the undo in the first test would return the setup run's Finished at once.
            withTimeout(60_000) { type.cast(engine.runState(tvId).first { type.isInstance(it) && it != before }) }
        }
    }

    /**
     * A pass for tvId with GateMethod.NONE, valid from now for 600,000 ms, which is ten minutes.
     */
    private fun pass() = GatePass(tvId, GateMethod.NONE, System.currentTimeMillis(), System.currentTimeMillis() + 600_000)

    /**
     * Reads under the TV's lock because the server threads change the same data; returns null when
     * the TV has no such package.
     */
    private fun pkg(name: String) = synchronized(tv.state.lock) { tv.state.data.pkg(name) }

    /**
     * Lowercase hex of the SHA-256 digest, two digits per byte, so the 32 digest bytes give 64
     * characters.
     */
    private fun sha256(bytes: ByteArray) = Sha256(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })

    /**
     * Writes the bytes to a new file in the temporary folder and refers to that file by hash,
     * length and path.
     */
    private fun blob(bytes: ByteArray) = BlobRef(sha256(bytes), bytes.size.toLong(), tmp.newFile().apply { writeBytes(bytes) }.path)

    /** Adverts off, VLC in the dock, a look, and the switch to the launcher already on the TV. */
    private fun setup() = PlanRequest.Setup(
        resolution = ProfileResolution.BrandSureSet(
            "Standin", listOf(PackageGroup("ads", "Adverts", GroupDefault.DISABLE, listOf(PackageEntry(ADVERTS, null)))), listOf(STOCK),
        ),
        choices = Choices(emptySet(), emptySet(), listOf(PackageName("org.videolan.vlc")), null, installLauncher = true,
            takeover = true, replaceLauncherSigner = false, keepDebuggingOn = true, curtain = false, wizardWifi = WizardWifi.NOT_OWNER),
        launcher = LauncherArtifact(LAUNCHER, 6, "2.5", sha256(byteArrayOf(1)), sha256(LAUNCHER_SIGNER.toByteArray()), blob(byteArrayOf(1))),
        level = Level.SIMPLE,
        config = blob(LOOK),
    )

    @Test
    fun aSetupRunsOnTheTvWithItsHomeSwitchConfirmedAndIsUndone() {
        val rig = Rig()
        val snapshot = runBlocking { prober.snapshot(rig.session, SnapshotReason.MANUAL) }
        assertEquals(EnabledState.DEFAULT, snapshot.packages.getValue(ADVERTS).enabled)
        assertEquals(EnabledState.DISABLED, snapshot.packages.getValue(PackageName("com.google.android.tungsten.setupwraith")).enabled)
        assertEquals(STOCK, snapshot.home.resolved)
        assertEquals("com.google.android.backdrop/.Backdrop", snapshot.settings[SettingKey.SCREENSAVER_COMPONENTS])

        // A Refused result fails the cast here.
        val plan = (rig.plan(setup()) as PlanResult.Ok).plan
        assertEquals(1, plan.summary.groups.single { it.title == "Adverts" }.off)
        assertEquals(listOf("org.videolan.vlc"), plan.summary.dock)
        assertEquals(1, plan.sections.size)
        rig.start(plan)
        val check = rig.await(RunState.AwaitingConfirm::class.java)
        assertEquals(true, check.homeCheck)
        // While the run waits, a process on the TV carries this section's run token in its command
        // line; once the home is confirmed, no such process remains.
        assertTrue(tv.state.processes().any { "cleanyourtv-rollback-${check.section.token.value}" in it.cmdline })
        runBlocking { rig.engine.confirmHome(tvId) }
        val finished = rig.await(RunState.Finished::class.java)
        assertEquals(RunStatus.COMPLETED, finished.status)
        assertEquals(HomeOutcome.CONFIRMED, finished.home)
        // After confirmation, both the adverts and the stock launcher read 3, the home points at
        // the launcher's MainActivity, and the launcher's config file holds LOOK byte for byte.
        assertEquals(3, pkg(ADVERTS.value)!!.enabled)
        assertEquals(3, pkg(STOCK.pkg.value)!!.enabled)
        assertEquals("${LAUNCHER.value}/.MainActivity", tv.state.data.home)
        assertTrue(LOOK.contentEquals(tv.state.read("/sdcard/Android/data/${LAUNCHER.value}/files/config.json")))
        assertTrue(tv.state.processes().none { "cleanyourtv-rollback" in it.cmdline })

        val records = runBlocking { rig.journal.read(plan.id) }
        // Every step index must appear as Done, in order, and the home section must be armed and
        // then confirmed, with End as the last record.
        assertEquals(plan.steps.indices.toList(), records.filterIsInstance<JournalRecord.Done>().map { it.i })
        assertEquals(listOf(SectionState.ARMED, SectionState.CONFIRMED), records.filterIsInstance<JournalRecord.Section>().map { it.state })
        assertEquals(JournalRecord.End(plan.id, RunStatus.COMPLETED), records.last())

        // The journal is turned into change records, which both describe the undo request and go
        // to the planner as the known changes.
        val changes = ChangeRecords.fromJournal(records)
        val undo = (rig.plan(PlanRequest.UndoEverything(changes, removeLauncher = false), changes) as PlanResult.Ok).plan
        rig.start(undo)
        assertEquals(RunStatus.COMPLETED, rig.await(RunState.Finished::class.java).status)
        // The undo brings both packages back to 0 and the home back to the stock component, and it
        // deletes the config file, so read returns null.
        assertEquals(0, pkg(ADVERTS.value)!!.enabled)
        assertEquals(0, pkg(STOCK.pkg.value)!!.enabled)
        assertEquals(STOCK.flat, tv.state.data.home)
        assertEquals(null, tv.state.read("/sdcard/Android/data/${LAUNCHER.value}/files/config.json"))
    }

    @Test
    fun aRejectedHomeSwitchIsRolledBack() {
        val rig = Rig()
        rig.start((rig.plan(setup()) as PlanResult.Ok).plan)
        rig.await(RunState.AwaitingConfirm::class.java)
        runBlocking { rig.engine.rejectHome(tvId) }
        val finished = rig.await(RunState.Finished::class.java)
        // Rejecting rolls back only the home section. The home and the stock launcher return,
        // while the adverts step stays at 3, so the run ends COMPLETED_WITH_SKIPS.
        assertEquals(RunStatus.COMPLETED_WITH_SKIPS, finished.status)
        assertEquals(HomeOutcome.USER_SAID_NO, finished.home)
        assertEquals(STOCK.flat, tv.state.data.home)
        assertEquals(1, pkg(STOCK.pkg.value)!!.enabled)
        assertEquals(3, pkg(ADVERTS.value)!!.enabled)
        assertTrue(tv.state.processes().none { "cleanyourtv-rollback" in it.cmdline })
    }

    @Test
    fun aDroppedConnectionPausesAndTheRunResumesFromTheJournal() {
        // The TV goes away right after the first step is done.
        val first = Rig(journal = Dropping(FileJournal(tmp.root)) { it is JournalRecord.Done && it.i == 0 })
        val plan = (first.plan(PlanRequest.SwitchOff(setOf(ADVERTS, PackageName("org.videolan.vlc")))) as PlanResult.Ok).plan
        first.start(plan)
        val lost = first.await(RunState.Paused::class.java)
        assertEquals(PauseReason.CONNECTION_LOST, lost.reason)
        // VLC is untouched, so no step after the drop ran.
        assertEquals(0, pkg("org.videolan.vlc")!!.enabled)

        // The app starts again: a new engine over the same journal and plans, the TV back on.
        val again = StandInTv(tv.state).start().also { tvs += it }
        // Same journal folder and the same Documents as the first Rig, but a new engine and a new
        // session.
        val second = Rig(again)
        // resume rebuilds the run from the journal and stops at Paused with at = 1, the step after
        // the last Done; continueRun with a new pass then runs the rest.
        runBlocking { second.engine.resume(tvId, second.session) }
        val paused = second.engine.runState(tvId).value as RunState.Paused
        assertEquals(1, paused.at)
        runBlocking { second.engine.continueRun(tvId, pass()) }
        assertEquals(RunStatus.COMPLETED, second.await(RunState.Finished::class.java).status)
        assertEquals(3, pkg(ADVERTS.value)!!.enabled)
        assertEquals(3, pkg("org.videolan.vlc")!!.enabled)
    }

    @Test
    fun aStepTheTvFailsPausesTheRunAndADenylistedOneNeverReachesIt() {
        val vlc = "org.videolan.vlc"
        // Gives VLC the value that a SwitchOff run leaves, 3, so PutBack has a step to plan.
        synchronized(tv.state.lock) { tv.state.data.pkg(vlc)!!.enabled = 3 }
        val rig = Rig()
        val putBack = (rig.plan(PlanRequest.PutBack(PackageName(vlc))) as PlanResult.Ok).plan
        // The app leaves the TV between planning and running: switching it back on fails.
        synchronized(tv.state.lock) { tv.state.data.packages.removeIf { it.name == vlc } }
        rig.start(putBack)
        // The failing step pauses the run rather than ending it, and the journal keeps a Failed
        // record for step 0; undoRun then rolls the run back.
        val paused = rig.await(RunState.Paused::class.java)
        assertEquals(PauseReason.STEP_FAILED, paused.reason)
        assertTrue(runBlocking { rig.journal.read(putBack.id) }.any { it is JournalRecord.Failed && it.i == 0 })
        runBlocking { rig.engine.undoRun(tvId, pass()) }
        assertEquals(RunStatus.ROLLED_BACK, rig.await(RunState.Finished::class.java).status)

        // The planner refuses com.android.tv.settings outright, so nothing starts and the
        // package's value on the TV stays 0.
        val refused = rig.plan(PlanRequest.SwitchOff(setOf(PackageName("com.android.tv.settings"))))
        assertTrue(refused is PlanResult.Refused)
        assertEquals(0, pkg("com.android.tv.settings")!!.enabled)
    }

    /**
     * Passes every call through to inner and wraps only append. After writing a record that at
     * matches, it closes the test's first TV, so the record is stored before the connection goes.
     */
    private inner class Dropping(private val inner: Journal, private val at: (JournalRecord) -> Boolean) : Journal by inner {
        override suspend fun append(record: JournalRecord) {
            inner.append(record)
            if (at(record)) tv.close()
        }
    }

    private class Documents : DocumentStore {
        private val map = ConcurrentHashMap<String, ByteArray>()
        override suspend fun <T> read(path: String, decode: (ByteArray) -> T): T? = map[path]?.let(decode)
        override suspend fun write(path: String, bytes: ByteArray) { map[path] = bytes }
        override suspend fun delete(path: String) { map.remove(path) }
        /**
         * Matches on the dir prefix plus a slash and returns whole keys: with keys plans/a and
         * plansx/b, list("plans") gives only plans/a.
         */
        override suspend fun list(dir: String): List<String> = map.keys.filter { it.startsWith("$dir/") }
    }

    private object Ids : IdGen {
        /**
         * A random UUID without its dashes, cut to the first 16 of its 32 hex characters.
         */
        override fun runToken() = RunToken(UUID.randomUUID().toString().replace("-", "").take(16))
        override fun planId() = PlanId(UUID.randomUUID().toString())
    }

    /** Every package named by its facts: AppNames' own guess from the package name hangs on its blanked affixes. */
    private object Facts : FactsTable {
        /**
         * Every package gets its own name as the first field and empty strings for the other two.
         */
        override fun lookup(pkg: PackageName) = PackageFacts(pkg.value, "", "")
    }

    private object NoProfiles : ProfileSource {
        override suspend fun all() = emptyList<tv.garverio.core.model.Profile>()
        /**
         * No profile ever matches: resolve always answers None with an empty list.
         */
        override suspend fun resolve(facts: tv.garverio.core.model.DeviceFacts) = ProfileResolution.None(emptyList())
    }

    companion object {
        /**
         * Its SHA-256 becomes the launcher artifact's signer digest in setup.
         */
        const val LAUNCHER_SIGNER = "CN=Home screen, O=Launcher maker"
        val LAUNCHER = PackageName("com.gathin.tvhome")
        val ADVERTS = PackageName("com.standin.adverts")
        val STOCK = Component(PackageName("com.google.android.tvlauncher"), ".MainActivity")
        /**
         * The config that the setup plan carries; the first test finds it on the TV after the run
         * and sees the undo remove it.
         */
        val LOOK = """{"dock":["org.videolan.vlc"]}""".toByteArray()
    }
}
