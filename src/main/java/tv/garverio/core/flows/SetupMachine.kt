/*
 * Drives the guided TV setup as a state machine: user intents and the machine's own Ev events pass
 * through reduce to a SetupState, and handle then starts the side work in coroutines on the given
 * scope. Data moves from discovery or a stored TV, through door and connect to a session, through
 * probe to a snapshot and draft, through replan to a Plan on the Found screen, and through runPlan
 * or settle to finished or a stop card. Coroutines report back only by sending Ev.Show or Ev.Run,
 * while short-lived UI flags sit in the separate extras flow. The mutable fields session,
 * snapshot, resolution, draft, wizardWifi and look are shared by these steps, so replan does
 * nothing until probe has filled the snapshot and the draft.
 */
package tv.garverio.core.flows

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tv.garverio.core.discovery.DiscoveryEvent
import tv.garverio.core.discovery.DiscoverySource
import tv.garverio.core.discovery.FoundTv
import tv.garverio.core.engine.HomeOutcome
import tv.garverio.core.engine.PauseReason
import tv.garverio.core.engine.RunState
import tv.garverio.core.engine.RunStatus
import tv.garverio.core.engine.StartRefusal
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.DebugState
import tv.garverio.core.model.Endpoint
import tv.garverio.core.model.LauncherState
import tv.garverio.core.model.Level
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.SnapshotReason
import tv.garverio.core.model.TrustRecord
import tv.garverio.core.model.Tv
import tv.garverio.core.model.TvId
import tv.garverio.core.model.WizardDraft
import tv.garverio.core.planner.Choices
import tv.garverio.core.planner.FireOs
import tv.garverio.core.planner.HomeSwitchRisk
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.PlanRequest
import tv.garverio.core.planner.PlanResult
import tv.garverio.core.planner.StockHome
import tv.garverio.core.planner.WizardWifi
import tv.garverio.core.planner.disabledPackages
import tv.garverio.core.planner.switchOffPackages
import tv.garverio.core.probe.ProbeStage
import tv.garverio.core.probe.SavedWifi
import tv.garverio.core.session.OpenResult
import tv.garverio.core.session.TvSession
import tv.garverio.core.spec.AppNames
import tv.garverio.core.spec.ProfileResolution

/**
 * The guided setup: find the TV, open its door (debugging, allow, identity), read it, show the
 * plan, run it with the home check, and end on Done or a stop card. Its pieces live beside it:
 * [awaitSession], [DiscoveryCollector] and [RunCollector].
 */
class SetupMachine(
    internal val deps: SetupDeps,
    scope: CoroutineScope,
    start: SetupStart,
) : Machine<SetupState, SetupIntent, SetupEffect>(firstState(start), scope), SetupActions {

    /** Events the machine feeds itself besides the user's intents. */
    sealed interface Ev {
        /** A run state of the plan being followed. */
        data class Run(val tvId: TvId, val state: RunState) : Ev
        /** The next state, worked out off the reducer. */
        data class Show(val state: SetupState) : Ev
        /** The discovered TVs and the Wi-Fi flag changed. */
        data class Discovered(val found: List<FoundTv>, val onWifi: Boolean) : Ev
    }

    /**
     * UI flags that sit beside the state, such as the sheet, card, chip, identity and starting,
     * seeded with the store's add-ons flag; every write goes through extras(), so each change is
     * one atomic update.
     */
    private val mutableExtras = MutableStateFlow(SetupExtras(addOns = deps.store.addOns))
    val extras: StateFlow<SetupExtras> = mutableExtras.asStateFlow()

    /** The connected session of the TV being set up. */
    internal var session: TvSession? = null

    /** The plan whose run states [RunCollector] forwards. */
    @Volatile
    internal var currentPlanId: PlanId? = null

    /**
     * The candidate TVs seen so far. merged keys them by host, so a rediscovered host replaces its
     * old entry instead of adding a second one.
     */
    private var found: List<FoundTv> = emptyList()
    /**
     * Read from the network once at construction and then kept current by NetworkState events; the
     * Fresh first state shows onWifi true until the first Discovered event arrives.
     */
    private var onWifi: Boolean = deps.discovery.network().value.onWifi
    /** The TV the door is opened for, and the fingerprint the TV showed on its allow prompt. */
    private var doorTv: FoundTv? = null
    /**
     * Filled by the allow-prompt callback in connect and cleared by each new door; probe stores it
     * in a new TV's TrustRecord, as an empty string when no prompt was shown.
     */
    private var fingerprint: String? = null
    /**
     * The coroutine that waits for and connects to doorTv; it is cancelled before a new door
     * attempt and on back, so only one connect is under way at a time.
     */
    private var doorJob: Job? = null
    /**
     * The last probe's snapshot; replan returns early while it is null.
     */
    private var snapshot: Snapshot? = null
    /**
     * Null when resolving the profile failed; replan then treats it as None with no stock
     * launchers.
     */
    private var resolution: ProfileResolution? = null
    /**
     * Set from the saved Wi-Fi verdict in probe and forced to NOT_OWNER by TryWithWizardOff;
     * replan passes it into Choices and into the home-switch risk check.
     */
    private var wizardWifi: WizardWifi = WizardWifi.UNKNOWN
    /**
     * The wizard choices being edited; change and replan do nothing while it is null.
     */
    private var draft: WizardDraft? = null
    /**
     * The encoded home screen, present only when replan planned a takeover; finished records its
     * digest.
     */
    private var look: Look? = null
    /**
     * Kept so that the not-back-after-restart card can start another wait on the same Done screen.
     */
    private var lastDone: SetupState.Done? = null
    /** True while StopAndUndo owns the end of the run. */
    @Volatile
    private var undoing = false

    /**
     * Widens the base send to internal so that the discovery and run collectors beside this class
     * can feed Ev events in.
     */
    internal fun send(ev: Ev) = super.send(ev)

    /**
     * Fresh starts two collectors that run for as long as the scope lives; Continue and Resume
     * skip discovery entirely, so found stays empty and go straight to the stored TV.
     */
    init {
        when (start) {
            SetupStart.Fresh -> {
                scope.launch { deps.discovery.network().collect { onDiscovery(it) } }
                scope.launch { deps.discovery.discover().collect(DiscoveryCollector(this@SetupMachine)) }
            }
            is SetupStart.Continue -> scope.launch { reopen(start.tvId, null) }
            is SetupStart.Resume -> scope.launch { reopen(start.tvId, start.planId) }
        }
    }

    /** Keeps the list of TVs worth offering, and whether the phone is on Wi-Fi. */
    internal suspend fun onDiscovery(e: DiscoveryEvent) {
        // Every event publishes the whole list and the Wi-Fi flag again, even when only the
        // network state changed.
        when (e) {
            is DiscoveryEvent.NetworkState -> onWifi = e.onWifi
            is DiscoveryEvent.Found -> found = merged(e.tv)
            is DiscoveryEvent.Updated -> found = merged(e.tv)
            is DiscoveryEvent.Lost -> found = found.filterNot { it.host == e.host }
        }
        send(Ev.Discovered(found, onWifi))
    }

    /**
     * A TV that is not a candidate leaves the list as it is; a candidate replaces any entry with
     * the same host and moves to the end. For example, with [A, B], an update for A's host gives
     * [B, A'].
     */
    private fun merged(tv: FoundTv): List<FoundTv> =
        if (TvCandidates.isCandidate(tv)) found.filterNot { it.host == tv.host } + tv else found

    /**
     * Pure. Show replaces the state outright. Discovered patches only the Welcome and Picker
     * screens, so later screens are not disturbed. A Running state keeps the previous Working
     * thumbnail when it brings none. AwaitingConfirm becomes the Check screen with the plan's
     * dock. Other run states change nothing here, because finished and paused deal with them.
     */
    override fun reduce(state: SetupState, event: Any): SetupState = when (event) {
        is Ev.Show -> event.state
        is Ev.Discovered -> when (state) {
            is SetupState.Welcome -> state.copy(found = event.found, onWifi = event.onWifi)
            is SetupState.Picker -> state.copy(found = event.found)
            else -> state
        }
        is Ev.Run -> when (val run = event.state) {
            is RunState.Running -> SetupState.Working(event.tvId, run, run.thumbnail ?: (state as? SetupState.Working)?.thumbnail)
            is RunState.AwaitingConfirm -> SetupState.Check(event.tvId, run, run.thumbnail, run.plan.summary.dock)
            else -> state
        }
        is SetupIntent.ChangeFamily -> (state as? SetupState.OpenDoor)?.copy(family = event.family, step = 0) ?: state
        is SetupIntent.Open -> (state as? SetupState.Found)?.copy(sheet = event.sheet) ?: state
        else -> state
    }

    /**
     * Runs after reduce and gets both states. Ev.Run goes to onRun, Show and Discovered have no
     * side work, and the TV id comes from the new state or, failing that, from the session.
     */
    override fun handle(event: Any, before: SetupState, after: SetupState) {
        if (event is Ev.Run) return onRun(event, before, after)
        if (event !is SetupIntent) return
        val tvId = tvIdOf(after)
        when (event) {
            // One TV found opens its door at once, several show the picker, and none opens the
            // address sheet.
            SetupIntent.Start -> when {
                found.size == 1 -> door(found[0])
                found.size > 1 -> send(Ev.Show(SetupState.Picker(found)))
                else -> extras { copy(sheet = Sheet.ADDRESS, addressError = false) }
            }
            is SetupIntent.PickTv -> door(found.firstOrNull { it.host == event.host } ?: manual(event.host))
            is SetupIntent.EnterAddress -> enterAddress(event.ip.trim())
            // Connects again to the same TV without waiting for the port again; it does nothing
            // when no door is open.
            SetupIntent.AskTvAgain -> doorTv?.let { tv ->
                extras { copy(allowDenied = false, card = null) }
                doorJob?.cancel()
                doorJob = scope.launch { connect(tv) }
            }
            // The probe starts only if a session is open.
            SetupIntent.ConfirmIdentity -> session?.let { s -> scope.launch { probe(s) } }
            // Closes the session of the rejected TV and goes back to the list with the address
            // sheet open, so that a different address can be typed.
            SetupIntent.RejectIdentity -> scope.launch {
                session?.close()
                session = null
                extras { copy(identity = null, sheet = Sheet.ADDRESS) }
                send(Ev.Show(list()))
            }
            is SetupIntent.CredentialPassed -> deps.gate.remember(event.pass)
            // A failed credential only clears starting, which leaves the user on Found.
            SetupIntent.CredentialFailed -> extras { copy(starting = false) }
            is SetupIntent.ShowOnTv -> change { copy(curtain = event.on) }
            is SetupIntent.Keep -> change {
                // Keeping a package takes it out of extraOff and puts it in kept; not keeping it
                // does the reverse. For example, keep=false on pkg p gives kept - p and extraOff +
                // p.
                copy(kept = if (event.keep) kept + event.pkg else kept - event.pkg,
                    extraOff = if (event.keep) extraOff - event.pkg else extraOff + event.pkg)
            }
            is SetupIntent.SetDock -> change { copy(dock = event.dock) }
            is SetupIntent.SetTheme -> change { copy(themeId = event.id) }
            is SetupIntent.KeepDebuggingOn -> {
                // The keep-debugging choice goes to the session end first; the draft and plan
                // follow through change.
                tvId?.let { deps.sessionEnd.keepDebuggingOn(it, event.on) }
                change { copy(keepDebuggingOn = event.on) }
            }
            // Clears every kept package and goes back to the simple level.
            SetupIntent.SelectPlusPlan -> change { copy(kept = emptySet(), level = Level.SIMPLE) }
            // Reads the plan from the Found state as it was before this intent.
            SetupIntent.SelectFreePrivacy -> (before as? SetupState.Found)?.let { f ->
                // Only the free privacy packages stay in the plan; the rest is kept on.
                val off = f.plan.summary.switchOffPackages.filter { it !in FreePrivacyPolicy.packages }
                // For example, with switch-off packages [a, b, c] and the free policy {b}, off is
                // [a, c]; both are added to kept and the level becomes CUSTOM.
                change { copy(kept = kept + off, level = Level.CUSTOM) }
            }
            SetupIntent.TryWithWizardOff -> {
                // Overrides the probe's verdict until the next probe; replan reads it for Choices
                // and for the home block.
                wizardWifi = WizardWifi.NOT_OWNER
                tvId?.let { id -> scope.launch { replan(id) } }
            }
            SetupIntent.LeaveOldHome -> {
                // With homePossible false, replan plans no takeover, and it stays false because
                // replan only ever ANDs it.
                extras { copy(homePossible = false) }
                tvId?.let { id -> scope.launch { replan(id) } }
            }
            // Navigates only when add-ons are on and a TV is known.
            SetupIntent.AddCard -> if (deps.store.addOns && tvId != null) effect(SetupEffect.Navigate("modules/${tvId.value}"))
            is SetupIntent.Open -> extras { copy(sheet = event.sheet, addressError = false) }
            // A plan is run only from Found, and not while extras says that a start is already
            // under way.
            SetupIntent.MakeItClean -> (before as? SetupState.Found)?.let { f ->
                if (!extras.value.starting) scope.launch { runPlan(f.tvId, f.plan) }
            }
            // The home check's answers reach the engine only while the Check screen is shown.
            SetupIntent.YesISeeIt -> if (before is SetupState.Check) scope.launch { deps.engine.confirmHome(before.tvId) }
            SetupIntent.NoPutItBack -> if (before is SetupState.Check) scope.launch { deps.engine.rejectHome(before.tvId) }
            // Only from Working or Check, where tvIdOf always gives an id.
            SetupIntent.StopAndUndo -> if (before is SetupState.Working || before is SetupState.Check) {
                scope.launch { stopAndUndo(tvIdOf(before)!!) }
            }
            // Continues the open run with the TV's pass and follows it to its end.
            SetupIntent.CarryOn -> tvId?.let { id -> scope.launch { settle(id) { deps.engine.continueRun(id, pass(id)) } } }
            is SetupIntent.StopAction -> stopAction(after, event.action)
            // A restart is offered only from the Done screen.
            SetupIntent.Restart -> if (before is SetupState.Done) scope.launch { restart(before) }
            // Both intents open the restore screen for this TV.
            SetupIntent.UndoWhatWeDid, SetupIntent.OpenRestore -> tvId?.let { effect(SetupEffect.Navigate("restore/${it.value}")) }
            SetupIntent.SaveRestoreNote -> tvId?.let { id -> scope.launch { shareNote(id) } }
            // Leaves for the manage screen, or for back when no TV is known.
            SetupIntent.Finish -> finish(tvId)
            is SetupIntent.ChangeFamily -> Unit
        }
    }

    /**
     * Intents go through the base machine's dispatch, which reduces and then calls handle.
     */
    override fun intent(intent: SetupIntent) = dispatch(intent)

    /**
     * Checked in order: an open sheet, the picker, the door screens, then a run. It returns false
     * for any other screen so that the caller's own back applies.
     */
    override fun back(): Boolean {
        val now = state.value
        return when {
            extras.value.sheet != null -> {
                extras { copy(sheet = null, addressError = false) }
                // Found also carries the sheet in its state, so the sheet is cleared there too.
                if (now is SetupState.Found) send(Ev.Show(now.copy(sheet = null)))
                true
            }
            now is SetupState.Picker -> { send(Ev.Show(welcome())); true }
            now is SetupState.OpenDoor || now is SetupState.PairingNeeded -> {
                // Cancels the connect attempt and closes any session in a coroutine before going
                // back to the list.
                doorJob?.cancel()
                doorTv = null
                scope.launch { session?.close(); session = null }
                send(Ev.Show(list()))
                true
            }
            // A run is never left from here: the stop button is pointed at instead.
            now is SetupState.Working || now is SetupState.Check -> { extras { copy(highlightStop = true) }; true }
            else -> false
        }
    }

    /**
     * Drops the card from extras only; a Stopped state keeps its own card.
     */
    override fun dismissCard() = extras { copy(card = null) }

    /**
     * MutableStateFlow.update may run the change again when writes race, so change must not have
     * side effects.
     */
    private fun extras(change: SetupExtras.() -> SetupExtras) = mutableExtras.update(change)

    private fun welcome(): SetupState = SetupState.Welcome(found, onWifi, looking = true)

    /** Back to the TVs found: the picker when there is a choice. */
    private fun list(): SetupState = if (found.size > 1) SetupState.Picker(found) else welcome()

    /**
     * A TV made from a typed host has only the MANUAL source, which door uses to ask just once,
     * and is stamped with the current time.
     */
    private fun manual(host: String) =
        FoundTv(host, null, null, setOf(DiscoverySource.MANUAL), null, null, null, deps.clock.nowMs())

    /**
     * Resolves the stop case's copy keys into text; a missing secondary or tertiary key gives a
     * null button.
     */
    private fun card(case: StopCase, planId: PlanId? = null): StopCard {
        val keys = stopKeys(case)
        return StopCard(
            case,
            deps.copy.text(keys.title),
            deps.copy.text(keys.body),
            deps.copy.text(keys.primary),
            keys.secondary?.let { deps.copy.text(it) },
            planId,
            keys.tertiary?.let { deps.copy.text(it) },
        )
    }

    /**
     * Clears starting, rollingBack and chip so that no progress flag carries over onto the stop
     * card.
     */
    private fun stop(tvId: TvId, case: StopCase, planId: PlanId? = null) {
        val c = card(case, planId)
        extras { copy(card = c, starting = false, rollingBack = false, chip = null) }
        send(Ev.Show(SetupState.Stopped(tvId, c)))
    }

    /** A typed address: the sheet closes, and a TV answering there gets its door opened. */
    private fun enterAddress(ip: String) {
        val parts = ip.split('.')
        if (parts.size != 4 || parts.any { p -> p.isEmpty() || p.length > 3 || !p.all(Char::isDigit) || p.toInt() > 255 }) {
            extras { copy(addressError = true) }
            return
        }
        // A valid address closes the sheet and clears any card before its door opens.
        extras { copy(sheet = null, addressError = false, card = null) }
        door(manual(ip))
    }

    /** Opens the door for [tv]: wait for its debugging port, then connect. */
    private fun door(tv: FoundTv) {
        // Cancels an earlier attempt and clears the fingerprint and identity, so nothing shown
        // belongs to the previous TV.
        doorJob?.cancel()
        doorTv = tv
        fingerprint = null
        extras { copy(tvName = tv.friendlyName ?: tv.model, card = null, allowDenied = false, identity = null, chip = ChipState.WAITING) }
        doorJob = scope.launch {
            if (DiscoverySource.MANUAL in tv.sources) {
                // An address typed by hand is asked once: nothing answering there is the not-found card.
                if (!deps.discovery.probe5555(tv.host)) {
                    // Only the fact of no answer is logged, without the address.
                    deps.log.line("setup: no answer on the typed address")
                    extras { copy(card = card(StopCase.TV_NOT_FOUND), chip = null) }
                    return@launch
                }
            } else {
                // A discovered TV is polled until port 5555 answers, and waited grows by pollMs
                // each round for the steps screen. The loop ends only on an answer or when doorJob
                // is cancelled.
                var waited = 0L
                while (!deps.discovery.probe5555(tv.host)) {
                    send(Ev.Show(doorState(tv, DoorPhase.STEPS, waited)))
                    delay(deps.pollMs)
                    waited += deps.pollMs
                }
            }
            // Reached once the port answers; a typed address that gave no answer has already
            // returned.
            connect(tv)
        }
    }

    /**
     * Only the Fire and TCL families have a banner.
     */
    private fun banner(family: String): String? = when (family) {
        Families.FIRE -> deps.copy.text(CopyKey.BANNER_FIRE)
        Families.TCL -> deps.copy.text(CopyKey.BANNER_TCL)
        else -> null
    }

    /**
     * Keeps the family from the current OpenDoor screen so that a ChangeFamily choice survives.
     * ALLOW forces step 2; otherwise the current step is kept, or 0 on a first door screen.
     */
    private fun doorState(tv: FoundTv, phase: DoorPhase, waited: Long = 0L): SetupState.OpenDoor {
        val now = state.value as? SetupState.OpenDoor
        val family = now?.family ?: Families.of(tv)
        return SetupState.OpenDoor(tv, family, if (phase == DoorPhase.ALLOW) 2 else now?.step ?: 0, phase, fingerprint, banner(family), waited)
    }

    /** Connects to the TV at [tv]; the TV may ask the user to allow this phone first. */
    private suspend fun connect(tv: FoundTv) {
        // since marks the start of opening, so the allow screen shows how long the TV has taken to
        // prompt.
        send(Ev.Show(doorState(tv, DoorPhase.CONNECTING)))
        val since = deps.clock.nowMs()
        // The callback runs when the TV shows its allow prompt, so the fingerprint is stored
        // before the ALLOW screen is built from it.
        val result = deps.sessions.open(Endpoint.PlainTcp(tv.host), null) { fp ->
            fingerprint = fp
            send(Ev.Show(doorState(tv, DoorPhase.ALLOW, deps.clock.nowMs() - since)))
        }
        when (result) {
            is OpenResult.Ok -> {
                val s = result.session
                session = s
                // A failed screenshot leaves the identity card without a picture.
                val shot = attempt { deps.prober.screenshot(s) }.getOrNull()
                extras {
                    // The discovered name is kept, and the model is used only when there was none.
                    copy(identity = IdentityCheck(s.identity.model, s.identity.serialLast4, shot), chip = ChipState.CONNECTED,
                        tvName = tvName ?: s.identity.model)
                }
                send(Ev.Show(doorState(tv, DoorPhase.IDENTITY)))
                // The identity screen asks the user to confirm the TV before any probe.
                effect(SetupEffect.HapticLight)
            }
            is OpenResult.Failed -> {
                deps.log.line("setup: connect failed ${LogCodes.of(result.error)}")
                when (result.error) {
                    // A denied or too-slow allow counts a retry and shows the denied hint;
                    // NoShellV2 gives the not-supported card, and any other error gives the
                    // not-found card.
                    AdbError.Auth.Denied, AdbError.Auth.PendingTooLong -> extras {
                        copy(allowDenied = true, allowRetries = allowRetries + 1)
                    }
                    AdbError.Transport.NoShellV2 -> extras { copy(card = card(StopCase.TV_NOT_SUPPORTED)) }
                    else -> extras { copy(card = card(StopCase.TV_NOT_FOUND)) }
                }
                extras { copy(chip = null) }
                // Auth errors stay on the allow step; other errors go back to the steps.
                send(Ev.Show(doorState(tv, if (result.error is AdbError.Auth) DoorPhase.ALLOW else DoorPhase.STEPS)))
            }
        }
    }

    /** A TV set up before: reconnect to it, then read it again or take up its open run. */
    private suspend fun reopen(tvId: TvId, planId: PlanId?) {
        // The probing screen shows at once, while access is still being sought.
        send(Ev.Show(SetupState.Probing(tvId, ProbeStage.FACTS, null)))
        val tv = tv(tvId)
        draft = tv?.wizard
        extras { copy(tvName = tv?.nickname, draft = tv?.wizard) }
        // Ok gives the session. Failed with WrongTv gives identity changed, and any other failure
        // gives not found. Any other result gives not found on Wi-Fi and wrong network off it.
        val s = when (val access = deps.access.session(tvId)) {
            is AccessResult.Ok -> access.session
            is AccessResult.Failed -> return stop(tvId, if (access.error is AdbError.Policy.WrongTv) StopCase.IDENTITY_CHANGED else StopCase.TV_NOT_FOUND)
            else -> return stop(tvId, if (onWifi) StopCase.TV_NOT_FOUND else StopCase.WRONG_NETWORK)
        }
        session = s
        extras { copy(chip = ChipState.CONNECTED) }
        // Continue reads the TV again; Resume goes on to the run.
        if (planId == null) return probe(s)
        // Set before resume so that RunCollector forwards this plan's states. A failed resume is
        // ignored, and the engine's run state decides what follows: Paused shows the resume card,
        // Idle probes again, and anything else is followed through settle with no action.
        currentPlanId = planId
        attempt { deps.engine.resume(tvId, s) }
        when (val now = deps.engine.runState(tvId).value) {
            is RunState.Paused -> stop(tvId, StopCase.RESUME_AFTER_DEATH, now.plan.id)
            is RunState.Idle -> probe(s)
            else -> settle(tvId) { }
        }
    }

    /** Reads the TV, records it, and plans its setup. */
    private suspend fun probe(s: TvSession) {
        val tvId = s.tvId
        doorTv?.let { send(Ev.Show(doorState(it, DoorPhase.CONNECTED))) }
        send(Ev.Show(SetupState.Probing(tvId, ProbeStage.FACTS, null)))
        // The first snapshot ever taken of a TV is its baseline; later ones are taken before a
        // plan.
        val reason = if (deps.snapshots.baseline(tvId) == null) SnapshotReason.BASELINE else SnapshotReason.PRE_PLAN
        // Each probe stage is shown as it starts; any failure is logged as a code and ends on the
        // probe-failed card.
        val snap = attempt {
            deps.prober.snapshot(s, reason) { stage -> send(Ev.Show(SetupState.Probing(tvId, stage, null))) }
        }.getOrElse {
            deps.log.line("setup: probe failed ${LogCodes.of(it)}")
            return stop(tvId, StopCase.PROBE_FAILED)
        }
        deps.snapshots.save(snap)
        snapshot = snap
        // A failed resolve leaves resolution null rather than stopping.
        resolution = attempt { deps.profiles.resolve(snap.facts) }.getOrNull()
        val profile = (resolution as? ProfileResolution.Exact)?.profile
        // Read only with an exact profile that names a setupWraith and a saved-Wi-Fi reader.
        // WIZARD_OWNS maps to OWNER, OTHERS_OWN and NOTHING_SAVED map to NOT_OWNER, and a null or
        // other verdict maps to UNKNOWN; each probe sets it afresh.
        wizardWifi = profile?.setupWraith?.let { wraith ->
            deps.savedWifi?.let { w -> attempt { w.savedWifi(s) }.getOrNull() }?.verdict(wraith.value)
        }.let {
            when (it) {
                SavedWifi.Verdict.WIZARD_OWNS -> WizardWifi.OWNER
                SavedWifi.Verdict.OTHERS_OWN, SavedWifi.Verdict.NOTHING_SAVED -> WizardWifi.NOT_OWNER
                else -> WizardWifi.UNKNOWN
            }
        }
        val old = deps.tvs.tvs.value.firstOrNull { it.id == tvId }
        val now = deps.clock.nowMs()
        // The draft in memory wins, then the stored one, then a new draft at the stored level, or
        // SIMPLE when there is none.
        val d = draft ?: old?.wizard ?: WizardDraft(0, old?.level ?: Level.SIMPLE, emptySet(), emptySet(), null, null, false, null, now)
        draft = d
        // The TV is built new only when none is stored. When connected through a door, its
        // endpoints become that host; otherwise the stored endpoints are kept.
        val host = doorTv?.host
        deps.tvs.upsert(
            (old ?: Tv(
                tvId, doorTv?.friendlyName ?: snap.facts.model, null, snap.facts, emptyList(),
                deps.discovery.network().value.subnet, TrustRecord(fingerprint.orEmpty(), null, now, null),
                null, d.level, null, d, now, DebugState.ON,
            )).copy(
                facts = snap.facts,
                endpoints = if (host != null) listOf(Endpoint.PlainTcp(host)) else old!!.endpoints,
                profileId = profile?.id,
                wizard = d,
                lastSeenAt = now,
                debugging = DebugState.ON,
            ),
        )
        deps.sessionEnd.touched(tvId)
        // Plans straight after the record is stored, because replan reads the TV from the store.
        replan(tvId)
    }

    /** The TV's record, which [probe] has stored. */
    private fun tv(tvId: TvId): Tv? = deps.tvs.tvs.value.firstOrNull { it.id == tvId }

    /** Applies a change to the wizard draft, stores it, and plans again. */
    private fun change(edit: WizardDraft.() -> WizardDraft) {
        // Needs a TV id and a draft; it stamps the edit time, and storing and planning run off the
        // caller's thread.
        val tvId = tvIdOf(state.value) ?: return
        val d = (draft ?: return).edit().copy(updatedAtMs = deps.clock.nowMs())
        draft = d
        scope.launch {
            tv(tvId)?.let { deps.tvs.upsert(it.copy(wizard = d, level = d.level)) }
            replan(tvId)
        }
    }

    /** Plans the setup for the current draft and shows it on the Found screen. */
    private suspend fun replan(tvId: TvId) {
        // Quietly does nothing until the record, snapshot and draft all exist.
        val tv = tv(tvId) ?: return
        val snap = snapshot ?: return
        val d = draft ?: return
        val res = resolution ?: ProfileResolution.None(emptyList())
        val profile = (res as? ProfileResolution.Exact)?.profile
        val stock = when (res) {
            is ProfileResolution.Exact -> res.profile.stockLaunchers
            is ProfileResolution.BrandSureSet -> res.stockLaunchers
            is ProfileResolution.None -> res.stockLaunchers
        }
        // The launchable apps are read only with a session and a reader; a failure passes null to
        // the dock candidates.
        val launchable = session?.let { s -> deps.launchable?.let { l -> attempt { l.launchable(s) }.getOrNull() } }
        val candidates = DockCandidates.of(snap, launchable, profile, deps.facts)
        // The draft's own dock wins; otherwise one is picked for this profile and trimmed to the
        // candidates.
        val dock = d.dock ?: deps.dock.pick(profile, candidates, snap.hdmi.isNotEmpty(), profile?.liveTv, deps.locale())
            .filter { it in candidates }
        val themes = deps.themes.bundled()
        // The theme is null when the draft's id is not among the bundled themes.
        val theme = themes.firstOrNull { it.id == d.themeId }
        val block = homeBlock(snap, profile, stock)
        // The home screen is taken over only when nothing blocks it and the user has not chosen to
        // leave the old home.
        val takeover = block == HomeBlock.NONE && extras.value.homePossible
        // A failed encode plans without a look, so the config and wallpaper are null.
        look = if (takeover) attempt {
            Look.encode(deps.encoder, deps.blobs, theme, dock, Cards.of(null, snap.launcherOverlay, Cards.SETUP_DEFAULT))
        }.getOrNull() else null
        val choices = Choices(d.kept, d.extraOff, dock, theme, takeover, takeover, false, d.keepDebuggingOn, d.curtain, wizardWifi)
        // A request that cannot be built ends on the install-failed card.
        val request = attempt {
            PlanRequest.Setup(res, choices, deps.launcherPin.bundled(), d.level, look?.config, look?.wallpaper, deps.curtainPin?.bundled())
        }.getOrElse { return stop(tvId, StopCase.INSTALL_FAILED) }
        // A throwing planner counts as a refusal carrying the error's log code.
        val plan = when (val r = attempt { deps.runner.plan(tv, request, snap) }.getOrElse { PlanResult.Refused(listOf(LogCodes.of(it))) }) {
            is PlanResult.Ok -> r.plan
            is PlanResult.Refused -> {
                deps.log.line("setup: plan refused ${r.reasons.size}")
                // A refused takeover is planned once more without the home screen. homePossible is
                // now false, so the second pass cannot take over and cannot recurse again.
                if (takeover) {
                    extras { copy(homePossible = false, homeBlock = HomeBlock.TV_REFUSES) }
                    return replan(tvId)
                }
                return stop(tvId, StopCase.TV_NOT_SUPPORTED)
            }
        }
        // Saved only when a home-decision store is present.
        deps.homeDecisions?.save(tvId, HomeDecision.of(block, plan.sections.isNotEmpty(), snap.home.resolved == Launcher.home))
        val names = { p: PackageName -> AppNames.of(p, deps.facts, snap.packages[p]?.label) }
        // homePossible stays true only while the block is NONE, and the app choices are sorted by
        // name.
        extras {
            copy(
                tvName = tv.nickname, draft = d, homeBlock = block, homePossible = homePossible && block == HomeBlock.NONE,
                unknownModel = res !is ProfileResolution.Exact, fireTv = FireOs.isFireOs(snap.facts, snap),
                themes = themes.map { ThemeOption(it.id, it.name, it.description) },
                dock = dock.map { AppChoice(it, names(it)) },
                apps = candidates.map { AppChoice(it, names(it)) }.sortedWith(AppChoiceNameComparator()),
                card = null, noScreenLock = !deps.screenLock.available(),
            )
        }
        // A plan that comes in after the run has started is not shown over it.
        val now = state.value
        if (now is SetupState.Working || now is SetupState.Check || now is SetupState.Done || extras.value.starting) return
        // A sheet open on Found stays open over the new plan.
        send(Ev.Show(SetupState.Found(tvId, plan, d.level, (now as? SetupState.Found)?.sheet)))
    }

    /** Why the new home screen can't go on this TV, or NONE. */
    private fun homeBlock(snap: Snapshot, profile: tv.garverio.core.model.Profile?, stock: List<tv.garverio.core.model.Component>): HomeBlock =
        when (HomeSwitchRisk.of(snap.facts, profile, snap, wizardWifi)) {
            // A home-switch risk wins; with none, the checks are the TV refusing installs, an SDK
            // below 26, a home the person changed, and no known stock home, in that order.
            HomeSwitchRisk.Risk.WIZARD_WIFI -> HomeBlock.WIZARD_WIFI
            HomeSwitchRisk.Risk.WIZARD_WIFI_UNKNOWN -> HomeBlock.WIZARD_WIFI_UNKNOWN
            HomeSwitchRisk.Risk.WIZARD_STAYS_ON -> HomeBlock.WIZARD_STAYS_ON
            HomeSwitchRisk.Risk.CASTING -> HomeBlock.CASTING
            HomeSwitchRisk.Risk.BOOT_LOOP -> HomeBlock.BOOT_LOOP
            null -> when {
                snap.facts.installRefusal -> HomeBlock.TV_REFUSES
                snap.facts.sdk < 26 -> HomeBlock.OLD_ANDROID
                StockHome.changedByPerson(snap, stock) -> HomeBlock.HOME_CHANGED
                StockHome.of(snap, stock) == null -> HomeBlock.UNKNOWN_HOME
                else -> HomeBlock.NONE
            }
        }

    /** The pass this TV already has, else the prompt. */
    private suspend fun pass(tvId: TvId) =
        deps.gate.cached(tvId) ?: deps.gate.pass(tvId, tv(tvId)?.nickname ?: extras.value.tvName.orEmpty())

    /** Runs the plan and follows it to Done or a stop card. */
    private suspend fun runPlan(tvId: TvId, plan: Plan) {
        // Needs the TV record and an open session; with either missing, nothing starts.
        val tv = tv(tvId) ?: return
        val s = session ?: return
        // Cleared so that this run's own outcome is handled unless StopAndUndo sets it again.
        undoing = false
        // starting stays true until the runner calls onStarted, or until a stop or gate cancel
        // clears it.
        extras { copy(starting = true, card = null, highlightStop = false) }
        effect(SetupEffect.RequestNotificationPermission)
        // The collector forwards engine run states as Ev.Run while run suspends, and it is
        // cancelled as soon as run returns.
        currentPlanId = plan.id
        val follow = scope.launch { deps.engine.runState(tvId).collect(RunCollector(this@SetupMachine, tvId)) }
        // The cached pass may be null here; onStarted clears starting and shows the working chip.
        val outcome = attempt {
            deps.runner.run(tv, plan, s, deps.gate.cached(tvId), onStarted = {
                deps.sessionEnd.touched(tvId)
                extras { copy(starting = false, chip = ChipState.WORKING) }
                effect(SetupEffect.HapticLight)
            })
        }
        follow.cancel()
        // Any throw from the run ends on the step-failed card for this plan.
        val result = outcome.getOrElse {
            deps.log.line("setup: run failed ${LogCodes.of(it)}")
            return stop(tvId, StopCase.STEP_FAILED, plan.id)
        }
        // Once StopAndUndo has taken over, its own settle reports the end, so this outcome is
        // dropped.
        if (undoing) return
        // A refusal because a run is already open gives the resume card, and any other refusal
        // gives step failed.
        when (result) {
            is RunOutcome.Finished -> finished(tvId, result.state)
            is RunOutcome.Paused -> paused(tvId, result.state)
            is RunOutcome.StartRefused ->
                if (result.refusal == StartRefusal.RUN_OPEN) stop(tvId, StopCase.RESUME_AFTER_DEATH, plan.id)
                else stop(tvId, StopCase.STEP_FAILED, plan.id)
            // A cancelled gate only clears starting, which leaves Found in place.
            RunOutcome.GateCancelled -> extras { copy(starting = false) }
        }
    }

    /** Tracks the chip, haptics and notification lines while the run is followed. */
    private fun onRun(event: Ev.Run, before: SetupState, after: SetupState) {
        // Effects fire on entering a screen and not again: a firm haptic on first reaching Check,
        // and a progress notification on first reaching Working.
        when (val run = event.state) {
            is RunState.AwaitingConfirm -> if (before !is SetupState.Check) effect(SetupEffect.HapticFirm)
            is RunState.RollingBack -> extras { copy(rollingBack = true) }
            is RunState.Running -> if (before !is SetupState.Working) {
                effect(SetupEffect.Notify(deps.copy.text(CopyKey.NOTIFY_PROGRESS, mapOf("tv" to extras.value.tvName.orEmpty()))))
            }
            else -> Unit
        }
    }

    /**
     * A user stop, a step in doubt or a stale run is offered as a resume; a step that failed with
     * a device error counts as an install failure.
     */
    private fun paused(tvId: TvId, p: RunState.Paused) = stop(
        tvId,
        when (p.reason) {
            PauseReason.CONNECTION_LOST -> StopCase.CONNECTION_LOST
            PauseReason.USER_STOP, PauseReason.IN_DOUBT, PauseReason.STALE -> StopCase.RESUME_AFTER_DEATH
            PauseReason.STEP_FAILED -> if (p.error is AdbError.Device) StopCase.INSTALL_FAILED else StopCase.STEP_FAILED
        },
        p.plan.id,
    )

    /** The end of a run: the home check's answer, an undo, or Done with its recap. */
    private suspend fun finished(tvId: TvId, f: RunState.Finished) {
        val plan = f.plan
        // A confirmed home, or no home step at all, gives no home case.
        val homeCase = when (f.home) {
            HomeOutcome.USER_SAID_NO -> StopCase.HOME_USER_SAID_NO
            HomeOutcome.TIMED_OUT -> StopCase.HOME_TIMED_OUT
            HomeOutcome.WRONG_FOCUS -> StopCase.HOME_SETUPWRAITH
            HomeOutcome.VERIFY_FAILED -> StopCase.HOME_UNKNOWN
            HomeOutcome.CONNECTION_LOST -> StopCase.CONNECTION_LOST
            HomeOutcome.CONFIRMED, null -> null
        }
        // A run that was rolled back or abandoned stops on its home case, or on the undone card
        // when it has none.
        if (f.status == RunStatus.ROLLED_BACK || f.status == RunStatus.ABANDONED) {
            return stop(tvId, homeCase ?: StopCase.UNDONE, plan.id)
        }
        // A home problem stops only when the plan had sections; otherwise the run counts as Done.
        if (homeCase != null && plan.sections.isNotEmpty()) return stop(tvId, homeCase, plan.id)
        val tv = tv(tvId)
        val s = session
        // The restore point is written only with both a record and a session; otherwise restored
        // is false.
        val restored = tv != null && s != null &&
            deps.restorePoint.write(tv, s, (resolution as? ProfileResolution.Exact)?.profile)
        // The launcher is recorded only when the home was confirmed, with the look digest in both
        // digest fields, and the wizard draft is cleared.
        val homeOn = f.home == HomeOutcome.CONFIRMED
        tv(tvId)?.let { now ->
            val pin = deps.launcherPin.bundled()
            val digest = look?.digest?.let(::Sha256)
            deps.tvs.upsert(now.copy(
                wizard = null,
                launcher = if (homeOn) LauncherState(pin.versionCode, pin.signer, digest, digest) else now.launcher,
            ))
        }
        // Only skipped Disable ops count as not switched off.
        val skipped = f.skipped.mapNotNull { (it.op as? tv.garverio.core.model.Op.Disable)?.pkg }.toSet()
        val off = plan.disabledPackages
        val labels = plan.summary.groups.flatMap { it.rows }.associate { it.pkg to it.friendlyName }
        // For example, with disabled [a, b, c] and skipped {b}: switchedOff is 2, confirmed is [a,
        // c], not confirmed is [b], and a restart is recommended.
        val summary = DoneSummary(
            switchedOff = off.count { it !in skipped },
            homeScreenOn = homeOn,
            restorePointAtMs = deps.clock.nowMs(),
            skipped = f.skipped.map { LogCodes.op(it.op) },
            restartRecommended = off.any { it !in skipped },
            confirmedPackages = off.filter { it !in skipped },
            notConfirmedPackages = off.filter { it in skipped },
            packageLabels = labels,
        )
        // Done lines fall back to the package name when no label is known. doneNothing holds when
        // nothing was switched off and no home was set.
        extras {
            copy(
                chip = ChipState.CONNECTED, rollingBack = false, restorePointPushed = restored,
                doneLines = summary.confirmedPackages.map { labels[it] ?: it.value },
                doneKept = plan.summary.keepNames,
                doneNothing = summary.switchedOff == 0 && !homeOn,
                doneNothingWhy = if (plan.steps.isEmpty()) NothingWhy.NOTHING_PLANNED else NothingWhy.KEPT_ON,
                finishing = Finishing.DONE,
            )
        }
        // Kept in lastDone so that a restart wait can be tried again.
        lastDone = SetupState.Done(tvId, summary, null).also { send(Ev.Show(it)) }
        effect(SetupEffect.HapticDouble)
    }

    /** Stops the run where it is and puts back what it did. */
    private suspend fun stopAndUndo(tvId: TvId) {
        // Set before stopping the engine so that runPlan drops the run's own outcome.
        undoing = true
        extras { copy(rollingBack = true, highlightStop = false) }
        deps.engine.stop(tvId)
        // Without a pass, the undo is given up, undoing is cleared, and a paused engine shows its
        // pause card.
        val p = pass(tvId) ?: run {
            undoing = false
            (deps.engine.runState(tvId).value as? RunState.Paused)?.let { paused(tvId, it) }
            return
        }
        // The undo is followed to its end like any other open run.
        settle(tvId) { deps.engine.undoRun(tvId, p) }
    }

    /** Runs [action] on the TV's open run and follows that run to its end. */
    private suspend fun settle(tvId: TvId, action: suspend () -> Unit): Unit? {
        // Returns null, doing nothing, when the engine has no open plan or the TV has no record.
        val plan = deps.engine.runState(tvId).value.planOrNull() ?: return null
        val tv = tv(tvId) ?: return null
        currentPlanId = plan.id
        // The collector starts before the action so that the action's first run states are
        // forwarded.
        val follow = scope.launch { deps.engine.runState(tvId).collect(RunCollector(this@SetupMachine, tvId)) }
        action()
        val outcome = deps.runner.follow(tv, plan, resumed = true)
        follow.cancel()
        // Cleared once the run has ended; outcomes other than Finished and Paused leave the screen
        // as it is.
        undoing = false
        when (outcome) {
            is RunOutcome.Finished -> finished(tvId, outcome.state)
            is RunOutcome.Paused -> paused(tvId, outcome.state)
            else -> Unit
        }
        return Unit
    }

    /** What a stop card's button does. */
    private fun stopAction(now: SetupState, action: StopAction) {
        // The card comes from the Stopped state, else from extras, where the door screens keep
        // theirs.
        val card = (now as? SetupState.Stopped)?.card ?: extras.value.card ?: return
        val tvId = tvIdOf(now)
        extras { copy(card = null) }
        when (card.case) {
            // On a Stopped screen with a TV, the TV is reopened. From a door card, primary opens
            // the same door again, and anything else opens the address sheet.
            StopCase.TV_NOT_FOUND, StopCase.WRONG_NETWORK -> when {
                tvId != null && now is SetupState.Stopped -> scope.launch { reopen(tvId, null) }
                action == StopAction.PRIMARY -> doorTv?.let { door(it) }
                else -> extras { copy(sheet = Sheet.ADDRESS) }
            }
            // The run cards map primary to continue, secondary to undo and tertiary to abandon,
            // each followed through settle.
            StopCase.CONNECTION_LOST, StopCase.STEP_FAILED, StopCase.RESUME_AFTER_DEATH -> tvId?.let { id ->
                scope.launch {
                    when (action) {
                        StopAction.PRIMARY -> settle(id) { deps.engine.continueRun(id, pass(id)) }
                        StopAction.SECONDARY -> settle(id) { deps.engine.undoRun(id, pass(id)) }
                        StopAction.TERTIARY -> settle(id) { deps.engine.abandon(id) }
                    }
                }
            }
            // Primary probes the open session again; secondary leaves without a TV.
            StopCase.PROBE_FAILED -> if (action == StopAction.PRIMARY) session?.let { s -> scope.launch { probe(s) } } else finish(null)
            // Primary plans again, which may now leave the home out; any other choice leaves for
            // manage.
            StopCase.HOME_SETUPWRAITH, StopCase.HOME_OTHER_LAUNCHER, StopCase.HOME_UNKNOWN, StopCase.HOME_USER_SAID_NO,
            StopCase.HOME_TIMED_OUT, StopCase.HOME_PUT_BACK,
            -> if (action == StopAction.PRIMARY && tvId != null) scope.launch { replan(tvId) } else finish(tvId)
            // Primary waits again from now on the last Done; without one, or for secondary, it
            // leaves.
            StopCase.NOT_BACK_AFTER_RESTART -> lastDone?.takeIf { action == StopAction.PRIMARY }
                ?.let { done -> scope.launch { waitBack(done, deps.clock.nowMs()) } } ?: finish(tvId)
            // The session is dropped so that the next door starts afresh.
            StopCase.IDENTITY_CHANGED -> { session = null; send(Ev.Show(welcome())) }
            // With no TV known, the card just closes.
            StopCase.TV_NOT_SUPPORTED, StopCase.PAIRING_NEEDED, StopCase.TV_REFUSES_HOME -> if (tvId == null) Unit else finish(tvId)
            StopCase.INSTALL_FAILED, StopCase.UNDONE -> finish(tvId)
        }
    }

    /** Restarts the TV and waits for it to come back. */
    private suspend fun restart(done: SetupState.Done) {
        // since is taken before the reboot, and a failed reboot call is ignored; the wait decides
        // the outcome.
        val s = session ?: return
        val since = deps.clock.nowMs()
        attempt { s.reboot() }
        waitBack(done, since)
    }

    /** Waits for the restarted TV's session to connect again. */
    private suspend fun waitBack(done: SetupState.Done, since: Long) {
        // Waits up to five minutes for the session and marks the restart slow past ninety seconds.
        // For example, a return after 120,000 ms sets restartSlow and shows Back(120000).
        send(Ev.Show(done.copy(restartState = RestartState.Restarting(since))))
        val back = withTimeoutOrNull(RESTART_WAIT_MS) { awaitSession(done.tvId) } != null
        val after = deps.clock.nowMs() - since
        extras { copy(restartSlow = after > RESTART_SLOW_MS) }
        if (back) send(Ev.Show(done.copy(restartState = RestartState.Back(after))))
        else stop(done.tvId, StopCase.NOT_BACK_AFTER_RESTART)
    }

    private suspend fun shareNote(tvId: TvId) {
        val tv = tv(tvId) ?: return
        // The stock home's app name, or empty when the snapshot has none.
        val stock = snapshot?.home?.resolved?.pkg?.let { AppNames.of(it, deps.facts) }.orEmpty()
        // The note is built from the ledger's changes for this TV and today's date, then handed to
        // the share sheet.
        val text = deps.restoreNote.text(tv, deps.ledger.changes(tvId), deps.facts, stock, deps.copy.date(deps.clock.nowMs()))
        effect(SetupEffect.Share(text))
    }

    /**
     * Navigates to manage with a TV, or back with none.
     */
    private fun finish(tvId: TvId?) =
        effect(SetupEffect.Navigate(if (tvId != null) "manage/${tvId.value}" else "back"))

    /**
     * States that carry no TV id fall back to the session's.
     */
    private fun tvIdOf(s: SetupState): TvId? = when (s) {
        is SetupState.Probing -> s.tvId
        is SetupState.Found -> s.tvId
        is SetupState.Check -> s.tvId
        is SetupState.Working -> s.tvId
        is SetupState.Done -> s.tvId
        is SetupState.Stopped -> s.tvId
        else -> session?.tvId
    }

    private companion object {
        /**
         * Five minutes of waiting for a restarted TV, and ninety seconds before it counts as slow.
         */
        const val RESTART_WAIT_MS = 5 * 60_000L
        const val RESTART_SLOW_MS = 90_000L

        fun firstState(start: SetupStart): SetupState = when (start) {
            // Fresh assumes Wi-Fi until the first network event; both other starts open on probing
            // facts.
            SetupStart.Fresh -> SetupState.Welcome(emptyList(), onWifi = true, looking = true)
            is SetupStart.Continue -> SetupState.Probing(start.tvId, ProbeStage.FACTS, null)
            is SetupStart.Resume -> SetupState.Probing(start.tvId, ProbeStage.FACTS, null)
        }
    }
}


/** The copy keys each stop case carries. */
internal fun stopKeys(case: StopCase): StopKeys = when (case) {
    // Each case names its title, body and primary keys, an optional secondary and an optional
    // tertiary. Only CONNECTION_LOST, STEP_FAILED and RESUME_AFTER_DEATH carry a tertiary,
    // matching the three-button branch in stopAction.
    StopCase.HOME_SETUPWRAITH -> StopKeys(
        CopyKey.STOP_HOME_SETUPWRAITH_TITLE,
        CopyKey.STOP_HOME_SETUPWRAITH_BODY,
        CopyKey.STOP_HOME_SETUPWRAITH_PRIMARY,
        CopyKey.STOP_HOME_SETUPWRAITH_SECONDARY,
    )
    StopCase.HOME_OTHER_LAUNCHER -> StopKeys(
        CopyKey.STOP_HOME_OTHER_LAUNCHER_TITLE,
        CopyKey.STOP_HOME_OTHER_LAUNCHER_BODY,
        CopyKey.STOP_HOME_OTHER_LAUNCHER_PRIMARY,
        CopyKey.STOP_HOME_OTHER_LAUNCHER_SECONDARY,
    )
    StopCase.HOME_UNKNOWN -> StopKeys(
        CopyKey.STOP_HOME_UNKNOWN_TITLE,
        CopyKey.STOP_HOME_UNKNOWN_BODY,
        CopyKey.STOP_HOME_UNKNOWN_PRIMARY,
        CopyKey.STOP_HOME_UNKNOWN_SECONDARY,
    )
    StopCase.HOME_USER_SAID_NO -> StopKeys(
        CopyKey.STOP_HOME_USER_SAID_NO_TITLE,
        CopyKey.STOP_HOME_USER_SAID_NO_BODY,
        CopyKey.STOP_HOME_USER_SAID_NO_PRIMARY,
        CopyKey.STOP_HOME_USER_SAID_NO_SECONDARY,
    )
    StopCase.HOME_TIMED_OUT -> StopKeys(
        CopyKey.STOP_HOME_TIMED_OUT_TITLE,
        CopyKey.STOP_HOME_TIMED_OUT_BODY,
        CopyKey.STOP_HOME_TIMED_OUT_PRIMARY,
        CopyKey.STOP_HOME_TIMED_OUT_SECONDARY,
    )
    StopCase.CONNECTION_LOST -> StopKeys(
        CopyKey.STOP_CONNECTION_LOST_TITLE,
        CopyKey.STOP_CONNECTION_LOST_BODY,
        CopyKey.STOP_CONNECTION_LOST_PRIMARY,
        CopyKey.STOP_CONNECTION_LOST_SECONDARY,
        CopyKey.STOP_CONNECTION_LOST_TERTIARY,
    )
    // Reuses the connection-lost actions.
    StopCase.STEP_FAILED -> StopKeys(
        CopyKey.STOP_STEP_FAILED_TITLE,
        CopyKey.STOP_STEP_FAILED_BODY,
        CopyKey.STOP_CONNECTION_LOST_PRIMARY,
        CopyKey.STOP_CONNECTION_LOST_SECONDARY,
        CopyKey.STOP_CONNECTION_LOST_TERTIARY,
    )
    StopCase.RESUME_AFTER_DEATH -> StopKeys(
        CopyKey.STOP_RESUME_TITLE,
        CopyKey.STOP_RESUME_BODY,
        CopyKey.STOP_RESUME_PRIMARY,
        CopyKey.STOP_RESUME_SECONDARY,
        CopyKey.STOP_RESUME_TERTIARY,
    )
    StopCase.INSTALL_FAILED -> StopKeys(
        CopyKey.STOP_INSTALL_FAILED_TITLE,
        CopyKey.STOP_INSTALL_FAILED_BODY,
        CopyKey.STOP_INSTALL_FAILED_PRIMARY,
        null,
    )
    StopCase.UNDONE -> StopKeys(
        CopyKey.STOP_UNDONE_TITLE,
        CopyKey.STOP_UNDONE_BODY,
        CopyKey.STOP_UNDONE_PRIMARY,
        null,
    )
    StopCase.PROBE_FAILED -> StopKeys(
        CopyKey.STOP_PROBE_FAILED_TITLE,
        CopyKey.STOP_PROBE_FAILED_BODY,
        CopyKey.STOP_PROBE_FAILED_PRIMARY,
        CopyKey.STOP_PROBE_FAILED_SECONDARY,
    )
    // The body key comes from the resume-home copy, not from a put-back key.
    StopCase.HOME_PUT_BACK -> StopKeys(
        CopyKey.STOP_HOME_PUT_BACK_TITLE,
        CopyKey.STOP_RESUME_HOME_BODY,
        CopyKey.STOP_HOME_PUT_BACK_PRIMARY,
        CopyKey.STOP_HOME_PUT_BACK_SECONDARY,
    )
    StopCase.NOT_BACK_AFTER_RESTART -> StopKeys(
        CopyKey.STOP_NOT_BACK_TITLE,
        CopyKey.STOP_NOT_BACK_BODY,
        CopyKey.STOP_NOT_BACK_PRIMARY,
        CopyKey.STOP_NOT_BACK_SECONDARY,
    )
    StopCase.TV_NOT_FOUND -> StopKeys(
        CopyKey.STOP_TV_NOT_FOUND_TITLE,
        CopyKey.STOP_TV_NOT_FOUND_BODY,
        CopyKey.STOP_TV_NOT_FOUND_PRIMARY,
        CopyKey.STOP_TV_NOT_FOUND_SECONDARY,
    )
    StopCase.WRONG_NETWORK -> StopKeys(
        CopyKey.STOP_WRONG_NETWORK_TITLE,
        CopyKey.STOP_WRONG_NETWORK_BODY,
        CopyKey.STOP_WRONG_NETWORK_PRIMARY,
        CopyKey.STOP_WRONG_NETWORK_SECONDARY,
    )
    StopCase.IDENTITY_CHANGED -> StopKeys(
        CopyKey.STOP_IDENTITY_CHANGED_TITLE,
        CopyKey.STOP_IDENTITY_CHANGED_BODY,
        CopyKey.STOP_IDENTITY_CHANGED_PRIMARY,
        null,
    )
    StopCase.TV_NOT_SUPPORTED -> StopKeys(
        CopyKey.STOP_TV_NOT_SUPPORTED_TITLE,
        CopyKey.STOP_TV_NOT_SUPPORTED_BODY,
        CopyKey.STOP_TV_NOT_SUPPORTED_PRIMARY,
        null,
    )
    // Both fall back to the unknown-home copy, with its secondary action as the only one.
    StopCase.TV_REFUSES_HOME,
    StopCase.PAIRING_NEEDED,
    -> StopKeys(
        CopyKey.STOP_HOME_UNKNOWN_TITLE,
        CopyKey.STOP_HOME_UNKNOWN_BODY,
        CopyKey.STOP_HOME_UNKNOWN_SECONDARY,
        null,
    )
}
