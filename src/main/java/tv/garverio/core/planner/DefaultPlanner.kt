package tv.garverio.core.planner

import kotlinx.coroutines.runBlocking
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Component
import tv.garverio.core.model.CurtainGroup
import tv.garverio.core.model.CurtainStage
import tv.garverio.core.model.EnabledState
import tv.garverio.core.model.GroupDefault
import tv.garverio.core.model.InstallFlag
import tv.garverio.core.model.LauncherArtifact
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageGroup
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PackageState
import tv.garverio.core.model.Prior
import tv.garverio.core.model.Profile
import tv.garverio.core.model.Quirk
import tv.garverio.core.model.RemoteDir
import tv.garverio.core.model.RemotePath
import tv.garverio.core.model.SettingKey
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.Tier
import tv.garverio.core.ops.ConfigTransport
import tv.garverio.core.ops.Denylist
import tv.garverio.core.ops.FailurePolicy
import tv.garverio.core.ops.OpRenderer
import tv.garverio.core.ops.RenderRefused
import tv.garverio.core.ops.UndoOrder
import tv.garverio.core.spec.AppNames
import tv.garverio.core.spec.FactsTable
import tv.garverio.core.spec.ProfileCategory
import tv.garverio.core.spec.ProfileResolution
import tv.garverio.core.spec.ProfileSource
import tv.garverio.core.store.Clock
import tv.garverio.core.store.IdGen

/**
 * Turns a request, a snapshot of the TV and the journal into a plan of
 * rendered steps, or into the reasons the request is refused.
 */
class DefaultPlanner(
    private val clock: Clock,
    private val idGen: IdGen,
    private val renderer: OpRenderer,
    private val configTransport: ConfigTransport,
    /** The running app's version, stamped on every plan. */
    private val appVersion: String,
    /** Our home screen component. */
    private val launcher: Component =
        Component(SwitchOffRule.OUR_LAUNCHER, ".MainActivity"),
    /** How long the home switch waits to be confirmed. */
    private val confirmWindowMs: Long = 90_000L,
    /** The safety timer's sleep, in seconds. */
    private val watchdogSeconds: Int = WATCHDOG_SECONDS,
    /**
     * The pause between switching apps off and installing or switching
     * the home screen.
     */
    private val settleSeconds: Int = 15,
    /** Resolves the managed profile; null = no profiles. */
    private val profiles: ProfileSource? = null,
    /** The progress screen's components. */
    private val curtainActivity: Component = Component(PackageName(CURTAIN_PACKAGE), ".CurtainActivity"),
    private val curtainReceiver: Component = Component(PackageName(CURTAIN_PACKAGE), ".CueReceiver"),
    /** The signer expected of a progress screen already on the TV; null accepts any. */
    private val curtainSigner: Sha256? = null,
    /** Keeps the TV's updaters protected from being switched off. */
    private val keepUpdatesOn: Boolean = false,
) : Planner {

    override fun plan(
        request: PlanRequest,
        snapshot: Snapshot,
        facts: FactsTable,
        journals: List<ChangeRecord>,
    ): PlanResult {
        // The id is drawn before drafting, so a refused request still uses one up.
        val id = idGen.planId()
        val draft = Draft(snapshot = snapshot, facts = facts, journals = journals)
        val kind = when (request) {
            is PlanRequest.Setup -> { draft.setup(request); PlanKind.SETUP }
            is PlanRequest.PutBack -> { draft.putBack(request.pkg); PlanKind.PUT_BACK }
            is PlanRequest.SwitchOff -> { draft.switchOff(request.pkgs); PlanKind.SWITCH_OFF }
            is PlanRequest.Leftovers -> { draft.leftovers(request.expectedDisabled); PlanKind.LEFTOVERS }
            is PlanRequest.ApplyTheme -> { draft.applyTheme(request.config, request.wallpaper); PlanKind.THEME }
            is PlanRequest.AddModule -> { draft.addModule(request); PlanKind.ADD_MODULE }
            is PlanRequest.RemoveModule -> { draft.removeModule(request.pkg); PlanKind.REMOVE_MODULE }
            is PlanRequest.UseStockHome -> { draft.useStockHome(request.stock, wizardFromJournal = null); PlanKind.USE_STOCK_HOME }
            is PlanRequest.UndoEverything -> { draft.undoEverything(request.changes, request.removeLauncher); PlanKind.UNDO_EVERYTHING }
            PlanRequest.BeforeFactoryReset -> { draft.beforeFactoryReset(); PlanKind.BEFORE_FACTORY_RESET }
            PlanRequest.DebugOff -> { draft.debugOff(); PlanKind.DEBUG_OFF }
            is PlanRequest.WriteRestorePoint -> { draft.writeRestorePoint(request.restorePointJson, request.restoreTxt); PlanKind.WRITE_RESTORE_POINT }
            PlanRequest.Reboot -> { draft.reboot(); PlanKind.REBOOT }
            is PlanRequest.UpdateLauncher -> { draft.updateLauncher(request.launcher); PlanKind.UPDATE_LAUNCHER }
        }

        // Any reason refuses the whole request, even when steps were drafted. A partial plan is
        // never returned.
        if (draft.reasons.isNotEmpty()) return PlanResult.Refused(reasons = draft.reasons.toList())

        // planHash covers the rendered steps in order, so any change to step order or count
        // changes the hash.
        val steps = draft.steps.toList()
        return PlanResult.Ok(
            Plan(
                id = id,
                tvId = snapshot.tvId,
                kind = kind,
                baseSnapshot = snapshot.contentHash,
                steps = steps,
                sections = draft.sections.toList(),
                summary = draft.summary(),
                hash = renderer.planHash(steps.map { it.rendered }),
                createdAtMs = clock.nowMs(),
                appVersion = appVersion,
            ),
        )
    }

    /** Scratch state for one plan() call. */
    internal inner class Draft(
        val snapshot: Snapshot,
        val facts: FactsTable,
        val journals: List<ChangeRecord>,
    ) {
        val steps = mutableListOf<Step>()
        val sections = mutableListOf<GuardedSection>()
        val reasons = mutableListOf<String>()
        var groups = mutableListOf<GroupSummary>()
        var keepNames: List<String> = emptyList()
        var dockNames: List<String> = emptyList()
        var replacesLauncher = false
        var homeScreenPossible = false

        /**
         * Resolved at most once per Draft, on first use, and it blocks the calling thread while
         * resolving. Setup uses the request's own resolution and so does not trigger this.
         */
        val resolution by lazy { profiles?.let { src -> runBlocking { src.resolve(snapshot.facts) } } }
        val managedProfile: Profile? get() = (resolution as? ProfileResolution.Exact)?.profile
        val managedStockLaunchers: List<Component>
            get() = when (val r = resolution) {
                is ProfileResolution.Exact -> r.profile.stockLaunchers
                is ProfileResolution.BrandSureSet -> r.stockLaunchers
                is ProfileResolution.None -> r.stockLaunchers
                // With no ProfileSource, no stock launchers are known to the switch-off rule.
                null -> emptyList()
            }

        fun summary(): PlanSummary =
            PlanSummary(
                groups = groups.toList(),
                keepNames = keepNames,
                dock = dockNames,
                homeScreenPossible = homeScreenPossible,
                replacesLauncher = replacesLauncher,
            )

        fun name(pkg: PackageName): String = AppNames.of(pkg, facts, snapshot.packages[pkg]?.label)

        /** The facts table's one-line description; "" when there is none. */
        fun description(pkg: PackageName): String =
            facts.lookup(pkg)?.description ?: ""

        fun state(pkg: PackageName): PackageState? = snapshot.packages[pkg]
        /**
         * A package missing from the snapshot gives null, so it never counts as off.
         */
        fun isOff(pkg: PackageName): Boolean =
            state(pkg)?.enabled.let { it == EnabledState.DISABLED_USER || it == EnabledState.DISABLED }
        fun installed(pkg: PackageName): Boolean = pkg in snapshot.packages

        fun step(
            op: Op,
            prior: Prior?,
            group: String?,
            narration: String,
            policy: FailurePolicy,
        ): Int {
            // A render refusal becomes a reason, which refuses the whole plan, and returns -1
            // instead of an index. Callers that keep the index must check it.
            val rendered = try {
                renderer.render(op)
            } catch (e: RenderRefused) {
                reasons += "cannot render ${op::class.simpleName}: ${e.reason}"
                return -1
            }
            steps += Step(index = steps.size, op = op, rendered = rendered, prior = prior,
                group = group, narration = narration, onFailure = policy)
            // The index equals the step's position while steps are only appended. weaveCurtain
            // renumbers them when it rebuilds the list.
            return steps.size - 1
        }

        fun refuse(reason: String) {
            reasons += reason
        }

        /** The TV allows no home screen but its own. */
        fun refusesOtherHomes(profile: Profile?): Boolean =
            FireOs.isFireOs(snapshot.facts, snapshot) ||
                TclChina.applies(snapshot.facts, profile)

        /** Whether the plan already carries this exact op. */
        fun planned(op: Op): Boolean = steps.any { it.op == op }

        /** The plan already carries a put-back for the package. */
        fun putBackPlanned(pkg: PackageName): Boolean =
            planned(Op.Enable(pkg)) || planned(Op.DefaultState(pkg))

        fun protectedReason(
            pkg: PackageName,
            profile: Profile?,
            stockLaunchers: List<Component>,
            groups: List<PackageGroup> = profile?.groups ?: emptyList(),
        ): String? =
            SwitchOffRule.reason(pkg, state(pkg), profile, snapshot, stockLaunchers)
                ?: if (keptUpdater(pkg, groups)) REASON_UPDATES else null

        /** An updater that is kept on while [keepUpdatesOn] is set. */
        fun keptUpdater(pkg: PackageName, groups: List<PackageGroup>): Boolean =
            keepUpdatesOn && ProfileCategory.isUpdater(pkg, groups)

        /** Disable op with the package's current state recorded as prior. */
        fun disable(
            pkg: PackageName,
            group: String?,
            policy: FailurePolicy = FailurePolicy.SKIP_IF_REFUSED,
            narration: String = "Switching off ${name(pkg)}",
        ): Int = step(
            op = Op.Disable(pkg),
            prior = Prior(packageState = state(pkg)?.enabled),
            group = group,
            narration = narration,
            policy = policy,
        )

        /** Enable op with the package's current state recorded as prior. */
        fun enable(
            pkg: PackageName,
            group: String?,
            narration: String = "Switching ${name(pkg)} back on",
            policy: FailurePolicy = FailurePolicy.STOP_AND_ROLLBACK,
        ): Int = step(
            op = Op.Enable(pkg),
            prior = Prior(packageState = state(pkg)?.enabled),
            group = group,
            narration = narration,
            policy = policy,
        )

        /** The profile's groups and the user's choices turned into a plan. */
        fun setup(req: PlanRequest.Setup) {
            val profile = (req.resolution as? ProfileResolution.Exact)?.profile
            val groups =
                when (val r = req.resolution) {
                    is ProfileResolution.Exact -> r.profile.groups
                    is ProfileResolution.BrandSureSet -> r.sureSet
                    is ProfileResolution.None -> emptyList()
                }
            val stockLaunchers =
                when (val r = req.resolution) {
                    is ProfileResolution.Exact -> r.profile.stockLaunchers
                    is ProfileResolution.BrandSureSet -> r.stockLaunchers
                    is ProfileResolution.None -> r.stockLaunchers
                }
            val choices = req.choices
            val handled = mutableSetOf<PackageName>()
            var disabledCount = 0

            for (group in groups) {
                val rows = mutableListOf<RowSummary>()
                for (entry in group.packages) {
                    val pkg = entry.name
                    // A package listed in several groups is handled only in the first one, in
                    // profile order. It is also left out of the custom group below.
                    if (!installed(pkg) || pkg in handled) continue
                    handled += pkg
                    val protected = protectedReason(pkg, profile, stockLaunchers, groups)
                    val off = when (group.default) {
                        // Under DISABLE an app goes off unless it is kept. For ASK and KEEP, kept
                        // wins over extraOff.
                        GroupDefault.DISABLE -> pkg !in choices.kept
                        // ASK and KEEP go off only when picked.
                        GroupDefault.ASK, GroupDefault.KEEP -> pkg in choices.extraOff && pkg !in choices.kept
                    }
                    // Rows that are already off are noise, except apps protected
                    // for a reason other than the updater rule.
                    if ((protected == null || protected == REASON_UPDATES) && isOff(pkg)) {
                        // Skipped rows get no step and no row, but the package still counts as
                        // handled.
                        continue
                    }
                    rows += RowSummary(
                        pkg = pkg,
                        friendlyName = name(pkg),
                        description = description(pkg),
                        off = off && protected == null,
                        protected = protected != null,
                        whyProtected = protected,
                    )
                    // Protected apps appear as rows but never get a disable step.
                    if (off && protected == null) {
                        disable(pkg, group.id)
                        disabledCount++
                    }
                }
                // The off count only counts rows that actually go off. For example, 4 rows with 1
                // protected and 3 going off give (3, 4).
                this.groups.add(GroupSummary(group.id, group.title, rows.count { it.off }, rows.size, rows))
            }

            // Per-app "also switch these off" choices as a visible custom group.
            val custom = mutableListOf<RowSummary>()
            // Sorted by package name, so the step order, and with it planHash, does not depend on
            // the order the set iterates in.
            for (pkg in choices.extraOff.sortedBy { it.value }) {
                if (pkg in handled || !installed(pkg) || pkg in choices.kept) continue
                // Kept updaters are skipped without a word, so the updater reason never refuses
                // here.
                if (keptUpdater(pkg, groups)) continue
                val protected = protectedReason(pkg, profile, stockLaunchers, groups)
                if (protected != null) {
                    // A protected extra choice refuses the whole setup.
                    refuse("${name(pkg)} cannot be switched off: $protected")
                    continue
                }
                if (!isOff(pkg)) {
                    custom += RowSummary(
                        pkg = pkg, friendlyName = name(pkg), description = description(pkg),
                        off = true, protected = false, whyProtected = null,
                    )
                    disable(pkg, GROUP_CUSTOM)
                    disabledCount++
                }
            }
            if (custom.isNotEmpty()) {
                this.groups.add(GroupSummary(GROUP_CUSTOM, "Also switched off", custom.size, custom.size, custom))
            }

            // Only kept apps that are on the TV are listed, sorted by display name.
            keepNames = choices.kept.filter { it in snapshot.packages }.map { name(it) }.sorted()
            dockNames = (choices.dock ?: emptyList()).map { name(it) }

            // The takeover half of setup: the new home screen goes in while the
            // TV's own home is still in charge, then the home switch with its
            // guarded section. A refusal there refuses the setup.
            val launcherNeeded = choices.installLauncher && !pinInstalled(req.launcher)
            // False when our launcher already answers Home.
            val takeoverNeeded = choices.takeover && snapshot.home.resolved != launcher
            // Only runs that go on to install the launcher or switch the home
            // screen pause after switching apps off.
            if (disabledCount > 0 && (launcherNeeded || takeoverNeeded)) {
                // One pause after all the disables and before any install or home-switch step.
                // CONTINUE lets the plan go on if it fails.
                step(Op.Settle(settleSeconds),
                    null, GROUP_LAUNCHER,
                    "Giving the TV $settleSeconds seconds to settle", FailurePolicy.CONTINUE)
            }
            // Counts reasons from this point on, because earlier refusals, such as a protected
            // extra choice, are already recorded.
            val launcherMark = reasons.size
            val launcherDone = if (launcherNeeded)
                launcherInstall(req.launcher, choices.replaceLauncherSigner, stockLaunchers, profile)
            else false
            // The early return also skips the look, the takeover, the home rows and the progress
            // screen.
            if (reasons.size > launcherMark) return // a launcher refusal refuses the setup
            val config = req.config
            // The look is only sent when the launcher is on the TV or this plan installs it.
            if (choices.takeover && config != null &&
                (launcherDone || launcher.pkg in snapshot.packages)
            ) {
                // The look goes to the TV before the home switch.
                look(config, req.wallpaper,
                    overlayGone = launcher.pkg !in snapshot.packages || replacesLauncher,
                    pushPolicy = FailurePolicy.CONTINUE)
            }
            // The takeover comes after the installs and the look, so the home switch is the last
            // part of the body.
            if (choices.takeover) {
                takeover(req.launcher, profile, stockLaunchers, launcherDone, choices.wizardWifi)
            }
            // Runs even without a takeover, and returns when there are no home-group disables.
            homeSwitchRows()
            // The progress screen wraps the setup; TVs that refuse installs or
            // are too old for it skip it.
            val curtain = req.curtain
            // The progress screen is added only when nothing has been refused so far and the TV
            // runs Android 8 or newer.
            if (curtain != null && choices.curtain &&
                !snapshot.facts.installRefusal && snapshot.facts.sdk >= 26 && reasons.isEmpty()
            ) {
                weaveCurtain(curtain)
            }
        }

        /** Whether a progress screen on the TV is ours to touch. */
        fun curtainIsOurs(signer: Sha256?): Boolean {
            val state = state(curtainPkg) ?: return false
            // A signer mismatch only rules the screen out when both signers are known. A null on
            // either side falls through to the install checks.
            if (state.signer != null && signer != null && state.signer != signer) return false
            // It counts as ours if the snapshot says we installed it, or any journal entry
            // installed that package.
            return state.installedByUs || journals.any {
                (it.op as? Op.Install)?.pkg == curtainPkg ||
                    (it.op as? Op.InstallStream)?.pkg == curtainPkg
            }
        }

        val curtainPkg: PackageName get() = curtainActivity.pkg

        /**
         * Removes a progress screen of ours left on the TV. One that is not
         * ours is never uninstalled.
         */
        fun curtainLeftover() {
            // With curtainSigner null, any signer passes this check.
            if (!curtainIsOurs(curtainSigner)) return
            step(Op.Uninstall(curtainPkg), Prior(present = true), GROUP_CURTAIN,
                "Removing the progress screen from the TV", FailurePolicy.CONTINUE)
        }

        /**
         * A "-optional" suffix is stripped, so "ads-optional" maps like "ads". A null group reads
         * as OTHER.
         */
        fun curtainGroup(groupId: String?): CurtainGroup = when (groupId?.removeSuffix("-optional")) {
            // Known groups keep their own words; every other group reads as
            // the rest of what goes off.
            "preloads" -> CurtainGroup.NOBODY_ASKED
            "ads" -> CurtainGroup.ADVERTS
            "demo" -> CurtainGroup.SHOP_DEMO
            "brand" -> CurtainGroup.BRAND_EXTRAS
            "tracking" -> CurtainGroup.TRACKING
            else -> CurtainGroup.OTHER
        }

        /**
         * Wraps the plan's steps in the progress screen: it is installed and
         * started first, cued through each stage, and removed last. A plan
         * with no steps gets none.
         */
        fun weaveCurtain(artifact: LauncherArtifact) {
            // The artifact must be the package of curtainActivity. An empty plan gets no progress
            // screen.
            if (artifact.pkg != curtainPkg || steps.isEmpty()) return
            val state = state(curtainPkg)
            // A progress screen already on the TV that is not ours leaves the plan unwrapped
            // rather than refused.
            if (state != null && !curtainIsOurs(artifact.signer)) return

            // Lay the steps out again behind the progress screen's own, and
            // move every guarded section along with them.
            val body = steps.toList()
            val bodySections = sections.toList()
            // From here the steps are rebuilt. Each old Step keeps its old index until it is
            // copied, and offIndex, lastOfGroup, the marks and moved all rely on those old
            // indices.
            steps.clear(); sections.clear()
            val token = idGen.runToken()

            // Uses the old indices, because the sections have not been moved yet.
            fun inSection(i: Int) = bodySections.any { i in it.from..it.to }

            // Cue numbers are clamped to 0..999.
            fun n(x: Int) = x.coerceIn(0, 999)

            // Cues carry no narration and use CONTINUE, so a failed cue never stops the plan.
            fun cue(
                stage: CurtainStage,
                count: Int = 0,
                total: Int = 0,
                group: CurtainGroup = CurtainGroup.NONE,
                groupCount: Int = 0,
                groupTotal: Int = 0,
            ) = step(
                Op.CurtainCue(
                    curtainReceiver, token, stage,
                    n(count), n(total),
                    group, n(groupCount), n(groupTotal),
                ),
                null, GROUP_CURTAIN, "", FailurePolicy.CONTINUE,
            )

            // The finale cue is followed by a short pause of CURTAIN_SETTLE_SECONDS.
            fun finale() {
                cue(CurtainStage.FINALE)
                step(Op.Settle(CURTAIN_SETTLE_SECONDS), null, GROUP_CURTAIN,
                    NARRATION_CURTAIN_SETTLE, FailurePolicy.CONTINUE)
            }

            // The count shown: every disable outside the home group and
            // outside guarded sections.
            val off = body.filter {
                // Only these disables count toward the progress shown. For example, 5 disables in
                // "ads" plus the 2 home-switch disables in "home" give a total of 5.
                it.op is Op.Disable && it.group != GROUP_HOME && !inSection(it.index)
            }
            val offIndex = off.map { it.index }.toSet()
            val total = off.size
            val offPerGroup = off.groupingBy { it.group }.eachCount()
            val lastOfGroup = off.groupBy { it.group }.values.map { it.last().index }.toSet()

            // The first launcher-group step that is not the pause. The INSTALL cue goes just
            // before it.
            val installMark = body.firstOrNull { it.group == GROUP_LAUNCHER && it.op !is Op.Settle }?.index
            // The launcher's own install step. The INSTALLED cue goes just after it.
            val installedMark = body.firstOrNull {
                packageOf(it.op) == launcher.pkg && (it.op is Op.Install || it.op is Op.InstallStream)
            }?.index
            // The takeover's start of the new home screen. updateLauncher adds the same op, but
            // only setup weaves the progress screen.
            val finaleMark = body.firstOrNull { it.op == Op.StartActivity(launcher, wait = true) }?.index

            // The same version already on the TV installs nothing.
            val pinned = state != null && state.versionCode == artifact.versionCode
            // Only an exact versionCode match skips the install. Any other version, higher or
            // lower, is installed over the one on the TV.
            if (!pinned) {
                installApk(artifact.blob, artifact.sha256, artifact.pkg, artifact.versionCode,
                    artifact.signer, present = state != null, group = GROUP_CURTAIN,
                    narration = "Showing the progress on the TV", quiet = true)
            }
            // The progress screen starts before any of the body's steps.
            step(Op.StartActivity(curtainActivity, wait = false), null, GROUP_CURTAIN, "", FailurePolicy.CONTINUE)
            cue(CurtainStage.SCAN, total = total)
            cue(CurtainStage.RESTORE_SAVED)

            // Where each old step landed, so the sections can follow it.
            val moved = IntArray(body.size)
            var done = 0
            val perGroupDone = mutableMapOf<String?, Int>()
            var finaleDone = false
            for (s in body) {
                // The finale plays just before the new home screen is started, ahead of the home
                // switch.
                if (finaleMark != null && s.index == finaleMark) {
                    finale(); finaleDone = true
                }
                if (installMark != null && s.index == installMark) cue(CurtainStage.INSTALL)
                // Records the step's new position before it is appended, so that moved[old] is its
                // index in the rebuilt list.
                moved[s.index] = steps.size
                steps += s.copy(index = steps.size)
                if (installedMark != null && s.index == installedMark)
                    cue(CurtainStage.INSTALLED)
                if (s.index in offIndex) {
                    done++
                    val inGroup = (perGroupDone[s.group] ?: 0) + 1
                    perGroupDone[s.group] = inGroup
                    val group = curtainGroup(s.group)
                    // The running totals for this disable. For example, the third of 5 overall and
                    // the second of 3 in "ads" cues OFF(3, 5, ADVERTS, 2, 3).
                    cue(CurtainStage.OFF, done, total, group, inGroup, offPerGroup.getValue(s.group))
                    // After a group's last disable, the group count is passed as both done and
                    // total, so the group reads as complete.
                    if (s.index in lastOfGroup) cue(CurtainStage.GROUP_DONE, done, total, group, inGroup, inGroup)
                }
            }

            // Ensures exactly one finale per wrapped plan.
            if (!finaleDone) finale() // a plan without the home switch still gets its finale
            // Sections were built with the old step indices; moved maps each end to where that
            // step now sits. No cue falls between a section's ends, because home-group and
            // in-section disables are never cued, so each section still covers the same run of
            // steps.
            sections += bodySections.map { it.copy(from = moved[it.from], to = moved[it.to]) }
            // The progress screen is removed last. There is a prior only when one was on the TV
            // before this plan.
            step(Op.Uninstall(curtainPkg),
                if (state != null) Prior(present = true) else null,
                GROUP_CURTAIN, "", FailurePolicy.CONTINUE)
        }

        /**
         * Moves the home switch's own disables out of the other groups and
         * into the home group, ahead of its other rows.
         */
        fun homeSwitchRows() {
            // Recomputes the off count from the rows that remain.
            fun GroupSummary.with(rows: List<RowSummary>) =
                GroupSummary(id, title, rows.count { it.off }, rows.size, rows)

            // The only home-group disables come from takeover: the TV's own home screen and the
            // setup wizard.
            val off = steps.filter { it.group == GROUP_HOME && it.op is Op.Disable }
            if (off.isEmpty()) return
            val pkgs = off.map { (it.op as Op.Disable).pkg }.toSet()
            // Drops these packages from the other groups, so each package shows on one row only.
            groups = groups.map { g ->
                g.with(g.rows.filterNot { it.pkg in pkgs })
            }.toMutableList()
            val rows = off.map {
                val pkg = (it.op as Op.Disable).pkg
                // The wizard row is recognised by its narration text and labelled with it instead
                // of the app's name.
                if (it.narration == NARRATION_WIZARD) RowSummary(
                    pkg = pkg, friendlyName = NARRATION_WIZARD, description = DESCRIPTION_WIZARD,
                    off = true, protected = true, whyProtected = REASON_SWITCH_PART,
                ) else RowSummary(
                    pkg = pkg, friendlyName = name(pkg), description = DESCRIPTION_OLD_HOME,
                    off = true, protected = true, whyProtected = REASON_SWITCH_PART,
                )
            }
            // The switch's rows go ahead of any rows the home group already has.
            val index = groups.indexOfFirst { it.id == GROUP_HOME }
            if (index >= 0) {
                val existing = groups[index]
                groups[index] = existing.with(rows + existing.rows)
            } else {
                groups.add(GroupSummary(GROUP_HOME, TITLE_HOME, rows.size, rows.size, rows))
            }
        }

        /** The same or a newer version from the same signer is already on the TV. */
        fun pinInstalled(artifact: LauncherArtifact): Boolean {
            // An unreadable signer on the TV never counts as pinned.
            val state = state(artifact.pkg) ?: return false
            return state.versionCode >= artifact.versionCode && state.signer != null &&
                state.signer == artifact.signer
        }

        /** The launcher's install steps; returns whether steps were added. */
        fun launcherInstall(
            artifact: LauncherArtifact,
            replaceSigner: Boolean,
            stockLaunchers: List<Component>,
            profile: Profile?,
        ): Boolean {
            if (artifact.pkg != launcher.pkg) {
                refuse("the launcher artifact is ${artifact.pkg.value}, not ${launcher.pkg.value}")
                return false
            }
            if (refusesOtherHomes(profile)) {
                refuse(REASON_TV_REFUSES_HOME)
                return false
            }
            if (snapshot.facts.sdk < TV_MIN_SDK) {
                refuse(REASON_OLD_ANDROID)
                return false
            }
            val existing = state(artifact.pkg)
            // Only a known, different signer leads to a replace. An unknown signer falls through
            // to a normal install over the existing app.
            if (existing != null && existing.signer != null && existing.signer != artifact.signer) {
                if (!replaceSigner) {
                    refuse("the home screen app on the TV was installed with a different key; " +
                        "replacing it needs consent (D36)")
                    return false
                }
                val claimedStock = snapshot.home.resolved
                // Replacing is allowed only while a known stock launcher answers Home.
                if (claimedStock == null || claimedStock.pkg !in stockLaunchers.map { it.pkg }) {
                    refuse("the home screen app can only be replaced while the TV's own " +
                        "home screen is in charge (D36)")
                    return false
                }
                // Set before installApk, so the install after the uninstall carries no REPLACE
                // flag. look() also reads it.
                replacesLauncher = true
                step(Op.Uninstall(artifact.pkg), Prior(present = true), GROUP_LAUNCHER,
                    NARRATION_REPLACE_LAUNCHER, FailurePolicy.STOP_AND_ROLLBACK)
            } else if (existing != null && existing.versionCode >= artifact.versionCode &&
                existing.signer != null && existing.signer == artifact.signer
            ) {
                // Already in place from the same signer.
                return false
            }
            installApk(artifact.blob, artifact.sha256, artifact.pkg, artifact.versionCode,
                artifact.signer, present = existing != null && !replacesLauncher, GROUP_LAUNCHER,
                narration = "Installing the new home screen")
            // Returns true even when a step failed to render. That refusal is already among the
            // reasons.
            return true
        }

        /** One APK's install steps: streamed when the TV can, else pushed then installed. */
        fun installApk(
            blob: BlobRef,
            sha256: Sha256,
            pkg: PackageName,
            versionCode: Long,
            signer: Sha256,
            present: Boolean,
            group: String,
            narration: String,
            quiet: Boolean = false,
        ) {
            val prior = Prior(present = present)
            fun helper(text: String) = if (quiet) "" else text
            // A TV with the "cmd" feature streams the APK, with no temporary file.
            if ("cmd" in snapshot.facts.adbFeatures) {
                step(
                    op = Op.InstallStream(blob, sha256, pkg, versionCode, signer),
                    prior = prior,
                    group = group,
                    narration = narration,
                    policy = FailurePolicy.CONTINUE,
                )
            } else {
                // Named after the first 40 of the 64 hex characters of the APK's SHA-256, plus
                // ".apk".
                val remote = RemotePath(dir = RemoteDir.TMP, segments = listOf("${sha256.value.take(APK_NAME_HEX)}.apk"))
                step(Op.Mkdir(RemoteDir.TMP), null, group, helper("Preparing the TV"), FailurePolicy.CONTINUE)
                // The pushed file is recorded as absent before this plan.
                step(Op.PushAsset(blob, remote, sha256), Prior(present = false), group,
                    helper("Copying the app to the TV"), FailurePolicy.CONTINUE)
                step(
                    op = Op.Install(remote, sha256, pkg, versionCode, signer,
                        if (present) setOf(InstallFlag.REPLACE) else emptySet()),
                    prior = prior,
                    group = group,
                    narration = narration,
                    policy = FailurePolicy.CONTINUE,
                )
                step(Op.RemoveFile(remote), null, group, helper("Tidying up"), FailurePolicy.CONTINUE)
            }
        }

        /**
         * The home switch: a guarded section from arming the safety timer to
         * verifying the new home, closed by the confirmation and the disarm;
         * its rollback brings the TV's own home screen back.
         */
        fun takeover(
            artifact: LauncherArtifact,
            profile: Profile?,
            stockLaunchers: List<Component>,
            launcherInstalledByPlan: Boolean,
            wizardWifi: WizardWifi,
        ) {
            // Already home, so there are no steps, and the switch counts as possible.
            if (snapshot.home.resolved == launcher) {
                homeScreenPossible = true // already home
                return
            }
            if (snapshot.facts.installRefusal) {
                refuse("this TV refuses app installs, so the home screen switch is not possible")
                return
            }
            if (snapshot.facts.sdk < TV_MIN_SDK) {
                refuse(REASON_OLD_ANDROID)
                return
            }
            if (refusesOtherHomes(profile)) {
                refuse(REASON_TV_REFUSES_HOME)
                return
            }
            HomeSwitchRisk.of(snapshot.facts, profile, snapshot, wizardWifi)?.let { refuse(it.reason); return }
            val current = state(launcher.pkg)
            val launcherIsInCharge =
                current != null && current.signer != null && current.signer == artifact.signer
            // The launcher must either be installed by this plan or already be on the TV from the
            // artifact's signer.
            if (!launcherInstalledByPlan && !launcherIsInCharge) {
                refuse("the new home screen is not installed and the plan does not install it")
                return
            }
            if (stockLaunchers.isEmpty()) {
                refuse("no known home screen for this TV model, so the switch is not possible")
                return
            }
            val claims = snapshot.home.claimants.map { it.component }
            val stock = StockHome.of(snapshot, stockLaunchers)
            if (stock == null) {
                refuse("the TV's home screen is not one of the known ones for this model (issue #85)")
                return
            }
            // Even a known stock home is refused when it is Fire OS's own.
            if (FireOs.isHome(stock.pkg)) {
                refuse(REASON_TV_REFUSES_HOME)
                return
            }
            // The setup wizard goes off with the switch only where the profile
            // allows it, it may go off, and the wifi is not the owner's.
            val wraith: PackageName? = profile?.setupWraith?.takeIf {
                Denylist.isWizardAllowed(it, profile) &&
                    installed(it) &&
                    mayGoOff(profile, stockLaunchers, it) &&
                    wizardWifi == WizardWifi.NOT_OWNER
            }
            // The TV's own home stays on where the profile says so or where it
            // may not go off.
            val noDisable = profile?.quirks?.contains(Quirk.STOCK_LAUNCHER_KEEP_ENABLED) == true ||
                !mayGoOff(profile, stockLaunchers, stock.pkg)
            // One token ties together the timer, the confirmation, the disarm and the guarded
            // section.
            val token = idGen.runToken()
            // Started before the timer is armed, so this step falls outside the guarded section.
            step(Op.StartActivity(launcher, wait = true), null, GROUP_HOME,
                "Starting the new home screen", FailurePolicy.CONTINUE)
            step(Op.Mkdir(RemoteDir.TMP), null, GROUP_HOME,
                "Preparing the safety timer", FailurePolicy.CONTINUE)
            // A failure to arm the safety timer stops the switch.
            val from = step(Op.ArmHomeWatchdog(stock, watchdogSeconds, token), null, GROUP_HOME,
                "Arming the safety timer", FailurePolicy.STOP_AND_ROLLBACK)
            // The old home goes off only after the timer is armed.
            if (!noDisable) disable(stock.pkg, GROUP_HOME, FailurePolicy.STOP_AND_ROLLBACK,
                "Switching off the TV's own home screen")
            wraith?.let { disable(it, GROUP_HOME, FailurePolicy.STOP_AND_ROLLBACK,
                NARRATION_WIZARD) }
            // The prior records the previous home. useStockHome and undoEverything later find it
            // from the journal.
            step(Op.SetHome(launcher), Prior(home = snapshot.home.resolved), GROUP_HOME,
                "Making the new home screen the default", FailurePolicy.STOP_AND_ROLLBACK)
            // The guarded section ends here. The confirmation and the disarm after it use
            // CONTINUE.
            val to = step(Op.VerifyHome(launcher), null, GROUP_HOME,
                "Checking the home screen", FailurePolicy.STOP_AND_ROLLBACK)
            step(Op.ConfirmHome(token), null, GROUP_HOME,
                "Confirming the new home screen", FailurePolicy.CONTINUE)
            step(Op.KillWatchdog(token), null, GROUP_HOME,
                "Disarming the safety timer", FailurePolicy.CONTINUE)
            // Without both indices no section is added. The plan is refused anyway.
            if (from < 0 || to < 0) return // render refusal already recorded

            // The rollback first confirms and disarms the timer, then turns the old home and the
            // wizard back on, makes the old home the default, verifies it and presses Home.
            val rollback = listOf(
                Op.ConfirmHome(token),
                Op.KillWatchdog(token),
            ) + (if (noDisable) emptyList() else listOf(Op.Enable(stock.pkg))) +
                listOfNotNull(wraith?.let { Op.Enable(it) }) +
                listOf(
                    Op.SetHome(stock),
                    Op.VerifyHome(stock),
                    Op.PressHome,
                )
            // Packages whose focus during the section triggers the rollback:
            // the known stock launchers, every other home claimant, the setup
            // wizards, the Android system and Settings.
            val sanctioned = (stockLaunchers.map { it.pkg } +
                claims.filter { it != launcher }.map { it.pkg }).toSet()
            // Focus on any of these packages during the section triggers the rollback.
            val allowed = sanctioned + Denylist.setupWizards.map { PackageName(it) } +
                PackageName("android") +
                PackageName("com.android.settings")
            sections += GuardedSection(
                name = SECTION_HOME,
                from = from,
                to = to,
                token = token,
                confirmWindowMs = confirmWindowMs,
                expectedHome = launcher,
                rollbackIfFocus = allowed,
                rollback = rollback,
            )
            homeScreenPossible = true
        }

        /** The package may be switched off, quirks aside. */
        fun mayGoOff(
            profile: Profile?,
            stockLaunchers: List<Component>,
            pkg: PackageName,
        ): Boolean = SwitchOffRule.reason(pkg, state(pkg), profile, snapshot, stockLaunchers, true) == null

        /** Put-back: the inverse of the latest recorded disable, else a plain enable. */
        fun putBack(pkg: PackageName) {
            // A package missing from the TV is refused. One that is not off gets no step and no
            // refusal.
            if (pkg !in snapshot.packages) {
                refuse("${pkg.value} is not on this TV")
                return
            }
            if (isOff(pkg)) {
                // While the new home screen is in charge, a sanctioned setup
                // wizard would take the Home button back.
                val profile = managedProfile
                // A wizard that is allowed to go off may not come back while our launcher answers
                // Home.
                if (profile != null && Denylist.isWizardAllowed(pkg, profile) &&
                    snapshot.home.resolved == launcher
                ) {
                    refuse("${name(pkg)} cannot be switched back on while the new home " +
                        "screen is in charge: on this TV the first-run setup wizard " +
                        "takes the Home button back; use the TV's own home screen first")
                    return
                }
                // The latest journaled disable of the package, by time. Its inverse may differ
                // from a plain Enable.
                val journaled = journals
                    .filter { (it.op as? Op.Disable)?.pkg == pkg }
                    .maxByOrNull { it.atMs }
                val op = journaled?.let { renderer.inverse(it.op, it.prior ?: Prior()) } ?: Op.Enable(pkg)
                step(op, Prior(packageState = state(pkg)?.enabled), GROUP_PUT_BACK,
                    "Switching ${name(pkg)} back on", FailurePolicy.STOP_AND_ROLLBACK)
            }
        }

        /** Direct switch-off of the given packages. */
        fun switchOff(pkgs: Set<PackageName>) {
            val rows = mutableListOf<RowSummary>()
            // Sorted for a stable step order. An app that is already off still gets a row, but no
            // step.
            for (pkg in pkgs.sortedBy { it.value }) {
                if (pkg !in snapshot.packages) {
                    refuse("${pkg.value} is not on this TV")
                    continue
                }
                val protected = protectedReason(pkg, managedProfile, managedStockLaunchers)
                if (protected != null) {
                    refuse("${name(pkg)} cannot be switched off: $protected")
                    continue
                }
                rows += RowSummary(pkg, name(pkg), description(pkg), off = true, protected = false, whyProtected = null)
                if (!isOff(pkg)) {
                    disable(pkg, GROUP_SWITCH_OFF)
                }
            }
            if (rows.isNotEmpty()) {
                groups.add(GroupSummary(GROUP_SWITCH_OFF, "Switched off", rows.size, rows.size, rows))
            }
        }

        /**
         * Leftovers: a progress screen of ours is removed, and packages that
         * should be off but are on again are switched off.
         */
        fun leftovers(expectedDisabled: Set<PackageName>) {
            // A leftover progress screen of ours is removed before any disables.
            curtainLeftover()
            for (pkg in expectedDisabled.sortedBy { it.value }) {
                if (pkg !in snapshot.packages || isOff(pkg)) continue
                // Kept updaters are skipped without refusing.
                if (keptUpdater(pkg, managedProfile?.groups ?: emptyList())) continue
                val protected = protectedReason(pkg, managedProfile, managedStockLaunchers)
                if (protected != null) {
                    refuse("${name(pkg)} cannot be switched off: $protected")
                    continue
                }
                disable(pkg, GROUP_LEFTOVERS)
            }
        }

        /** Sends the look to the new home screen. */
        fun applyTheme(config: BlobRef, wallpaper: BlobRef?) {
            if (launcher.pkg !in snapshot.packages) {
                refuse("the new home screen is not installed")
                return
            }
            look(config, wallpaper, overlayGone = false, pushPolicy = FailurePolicy.STOP_AND_ROLLBACK)
        }

        /**
         * The look's own steps as the config transport writes them, with a
         * prior for each file, and the accessibility revival after a home
         * restart.
         */
        fun look(config: BlobRef, wallpaper: BlobRef?, overlayGone: Boolean, pushPolicy: FailurePolicy) {
            // A config that the transport rejects refuses the plan.
            val writes = try {
                configTransport.writePlanSteps(config, wallpaper)
            } catch (e: IllegalArgumentException) {
                refuse("the look cannot be sent to the TV: ${e.message}")
                return
            }
            // When the overlay will be gone (launcher not yet installed, or being replaced), the
            // config is recorded as absent before the push.
            val configPrior = when {
                overlayGone -> Prior(present = false)
                else -> Prior(
                    present = snapshot.launcherOverlay != null,
                    overlay = snapshot.launcherOverlay,
                )
            }
            // Other files are recorded as absent when the overlay is gone, and otherwise as
            // unknown (null).
            val otherFile = Prior(present = if (overlayGone) false else null)
            for (op in writes) {
                val (prior, narration, policy) = when {
                    // Only the config push gets the overlay prior. The wallpaper push gets
                    // otherFile.
                    op is Op.PushAsset ->
                        Triple(if (op.src == config) configPrior else otherFile, "Sending the look to the TV", pushPolicy)
                    op is Op.RestartHome ->
                        Triple(null, "Restarting the home screen", FailurePolicy.CONTINUE)
                    op is Op.RemoveFile ->
                        Triple(otherFile, "Clearing the old wallpaper", FailurePolicy.CONTINUE)
                    else -> Triple(null, "Preparing the home screen", FailurePolicy.CONTINUE)
                }
                step(op, prior, GROUP_THEME, narration, policy)
            }
            if (writes.any { it is Op.RestartHome }) {
                restoreAccessibility(GROUP_THEME)
            }
        }

        /**
         * After a home restart, switches the home screen's accessibility
         * service off and on again, but only when accessibility is on and
         * the service is already among the enabled ones.
         */
        fun restoreAccessibility(group: String) {
            // Only the exact value "1" counts as accessibility being on.
            if (snapshot.settings[SettingKey.ACCESSIBILITY_ENABLED] != "1") return
            val enabled = snapshot.settings[SettingKey.ENABLED_ACCESSIBILITY] ?: return
            // The list is colon-separated "package/service" entries. A match needs our package
            // followed by a slash.
            val ours = enabled.split(':').any { it.startsWith("${launcher.pkg.value}/") }
            // A list of the wrong shape is never written back.
            if (!ours || SettingKey.ENABLED_ACCESSIBILITY.valueShape.matches(enabled).not()) return
            val narration = "Switching the home screen's remote buttons back on"
            // Off, pause, then on again with the same list.
            step(Op.Settle(1), null, group, narration, FailurePolicy.CONTINUE)
            // The list is cleared first, then accessibility is turned off. After a pause the same
            // list goes back, then accessibility is turned on.
            step(Op.SettingsPut(SettingKey.ENABLED_ACCESSIBILITY, null),
                Prior(settingValue = enabled), group, narration, FailurePolicy.CONTINUE)
            step(Op.SettingsPut(SettingKey.ACCESSIBILITY_ENABLED, "0"),
                Prior(settingValue = "1"), group, narration, FailurePolicy.CONTINUE)
            step(Op.Settle(1), null, group, narration, FailurePolicy.CONTINUE)
            step(Op.SettingsPut(SettingKey.ENABLED_ACCESSIBILITY, enabled),
                Prior(settingValue = enabled), group, narration, FailurePolicy.CONTINUE)
            step(Op.SettingsPut(SettingKey.ACCESSIBILITY_ENABLED, "1"),
                Prior(settingValue = "1"), group, narration, FailurePolicy.CONTINUE)
        }

        /** Installs a module from the index after checking it fits the TV. */
        fun addModule(req: PlanRequest.AddModule) {
            val module = req.module
            val version = req.version
            val apk = req.apk
            // Only VERIFIED and COMMUNITY modules are installed.
            if (module.tier != Tier.VERIFIED && module.tier != Tier.COMMUNITY) {
                refuse("${module.name} is ${module.tier.name.lowercase()} in the index")
                return
            }
            // Both the hash and the size must match the index entry.
            if (apk.sha256 != version.artifact.sha256 || apk.size != version.artifact.size) {
                refuse("the downloaded file does not match the index entry")
                return
            }
            if (version.minSdk > snapshot.facts.sdk) {
                refuse("${module.name} needs Android ${version.minSdk}+ and this TV has ${snapshot.facts.sdk}")
                return
            }
            // An empty abis list means the module runs on any processor.
            if (version.abis.isNotEmpty() && version.abis.none { it in snapshot.facts.abis }) {
                refuse("${module.name} has no build for this TV's processor")
                return
            }
            if (snapshot.facts.installRefusal) {
                refuse("this TV refuses app installs")
                return
            }
            val existing = state(module.pkg)
            // A signer mismatch only refuses when the TV's signer is known.
            if (existing != null && existing.signer != null && existing.signer != version.artifact.signer) {
                refuse("${module.name} is already on the TV, installed with another key")
                return
            }
            // Already current, so nothing is planned, not even the press of Home.
            if (existing != null && existing.versionCode >= version.versionCode) return // already in place
            installApk(apk, version.artifact.sha256, module.pkg, version.versionCode,
                version.artifact.signer, present = existing != null, group = GROUP_MODULE,
                narration = "Adding ${module.name} to the TV")
            // Resend the look so the new app shows on the home screen.
            val config = req.config
            if (config != null && launcher.pkg in snapshot.packages) {
                look(config, req.wallpaper, overlayGone = false, pushPolicy = FailurePolicy.STOP_AND_ROLLBACK)
            }
            // Pressing Home is always the module plan's last step.
            step(Op.PressHome, null, GROUP_MODULE,
                "Showing the home screen", FailurePolicy.CONTINUE)
        }

        /** Removes an app this app installed. */
        fun removeModule(pkg: PackageName) {
            // A package missing from the TV plans nothing and is not refused.
            val state = state(pkg) ?: return
            if (state.system) {
                refuse("${name(pkg)} is part of the TV's system and cannot be removed")
                return
            }
            if (!state.installedByUs && journals.none {
                    (it.op as? Op.Install)?.pkg == pkg || (it.op as? Op.InstallStream)?.pkg == pkg
                }
            ) {
                refuse("${name(pkg)} was not installed by this app")
                return
            }
            // Our launcher cannot be removed while it answers Home.
            if (pkg == launcher.pkg && snapshot.home.resolved == launcher) {
                refuse("use the TV's own home screen first, then remove the new one")
                return
            }
            step(Op.Uninstall(pkg), Prior(present = true), GROUP_MODULE,
                "Removing ${name(pkg)} from the TV", FailurePolicy.STOP_AND_ROLLBACK)
        }

        /**
         * Back onto the TV's own home: switch it back on, bring the setup
         * wizard back if a switch put it aside, make it the default and
         * verify.
         */
        fun useStockHome(stock: Component, wizardFromJournal: PackageName?) {
            if (stock == launcher) {
                refuse("that is the new home screen, not the TV's own")
                return
            }
            // A known home screen: a live claimant or the home before a past switch.
            val known = stock in snapshot.home.claimants.map { it.component } ||
                journals.any { it.op is Op.SetHome && it.prior?.home == stock }
            if (!known) {
                refuse("${stock.flat} is not a home screen this TV had")
                return
            }
            // Skipped when a put-back for it is already planned, for example from an earlier undo
            // step.
            if (isOff(stock.pkg) && !putBackPlanned(stock.pkg))
                enable(stock.pkg, GROUP_HOME, "Switching the TV's own home screen back on")
            // A named wizard comes back; otherwise the one the journal shows switched off.
            val wizard = wizardFromJournal ?: journals.firstOrNull {
                (it.op as? Op.Disable)?.pkg?.value in Denylist.setupWizards
            }?.let { (it.op as Op.Disable).pkg }
            if (wizard != null && wizard in snapshot.packages && isOff(wizard) &&
                !putBackPlanned(wizard))
                enable(wizard, GROUP_HOME, "Switching the setup wizard back on")
            // Only when the stock home is not already the default.
            if (snapshot.home.resolved != stock) {
                step(Op.SetHome(stock), Prior(home = snapshot.home.resolved), GROUP_HOME,
                    "Making the TV's own home screen the default", FailurePolicy.STOP_AND_ROLLBACK)
                step(Op.VerifyHome(stock), null, GROUP_HOME,
                    "Checking the home screen", FailurePolicy.STOP_AND_ROLLBACK)
                step(Op.PressHome, null, GROUP_HOME,
                    "Showing the home screen", FailurePolicy.CONTINUE)
            }
        }

        /** Undoes the recorded changes in undo order. */
        fun undoEverything(changes: List<ChangeRecord>, removeLauncher: Boolean) {
            // originalHome is the prior of the first SetHome in undo order.
            val ordered = UndoOrder.undoOrder(changes)
            val originalHome = ordered.firstOrNull { it.op is Op.SetHome }?.prior?.home
            // Apps that were not on the TV before this app installed them.
            val ourApps = ordered.filter {
                // Only apps that were absent before this app installed them are ever removed.
                UndoOrder.target(it.op) is UndoOrder.Target.App && it.prior?.present == false
            }.mapNotNull { packageOf(it.op) }.toSet()
            var imageResetNeeded = false
            for (change in ordered) {
                when (val target = UndoOrder.target(change.op)) {
                    is UndoOrder.Target.PackageEnabled -> {
                        // A package that is gone, or that has no recorded prior, is skipped.
                        val current = state(target.pkg) ?: continue
                        val original = change.prior?.packageState ?: continue
                        // Nothing is planned when the package already has its original state.
                        if (current.enabled == original) continue // already the original state
                        val inverse = change.prior?.let { renderer.inverse(change.op, it) } ?: continue
                        step(inverse, Prior(packageState = current.enabled), GROUP_UNDO,
                            undoNarration(inverse, target.pkg), FailurePolicy.CONTINUE)
                    }
                    is UndoOrder.Target.Setting -> {
                        val original = change.prior?.settingValue
                        val current = snapshot.settings[target.key]
                        // Only settings present in the snapshot are put back. The two debugging
                        // settings are never changed here.
                        if (target.key in snapshot.settings && current != original &&
                            target.key != SettingKey.ADB_ENABLED && target.key != SettingKey.ADB_WIFI_ENABLED) {
                            step(Op.SettingsPut(target.key, original), Prior(settingValue = current), GROUP_UNDO,
                                "Putting back the TV's ${target.key.key.replace('_', ' ')} setting",
                                FailurePolicy.CONTINUE)
                        }
                    }
                    UndoOrder.Target.Home -> {
                        if (originalHome != null && originalHome != launcher) {
                            // Goes through useStockHome, which skips any enable that is already
                            // planned.
                            useStockHome(originalHome, wizardFromJournal = null)
                        }
                    }
                    is UndoOrder.Target.App -> {
                        val pkg = target.pkg
                        if (pkg !in ourApps) continue // not ours to remove
                        if (pkg !in snapshot.packages) continue
                        // The launcher stays unless its removal was asked for.
                        if (pkg == launcher.pkg && !removeLauncher) continue
                        // With our launcher answering Home and no other home to go back to,
                        // removing it refuses the plan.
                        if (pkg == launcher.pkg && snapshot.home.resolved == launcher &&
                            (originalHome == null || originalHome == launcher)) {
                            // no home to go back to, so the launcher stays
                            refuse("the new home screen is still in charge; the TV's own home screen must come back first")
                            continue
                        }
                        step(Op.Uninstall(pkg), Prior(present = true), GROUP_UNDO,
                            "Removing ${name(pkg)} from the TV", FailurePolicy.CONTINUE)
                    }
                    is UndoOrder.Target.File ->
                        // An overlay file that was not there before is cleared
                        // while the launcher stays, if its last write was a push.
                        if (launcher.pkg in snapshot.packages &&
                            (!removeLauncher || launcher.pkg !in ourApps) &&
                            target.path.dir == RemoteDir.OVERLAY && change.prior?.present == false) {
                            // Picks the latest write among all the changes, not only among the
                            // ordered ones.
                            val lastWrite = changes.filter { UndoOrder.target(it.op) == target }
                                .maxWithOrNull(UndoOrder.CHRONOLOGICAL)
                            if (lastWrite?.op is Op.PushAsset) {
                                step(Op.RemoveFile(target.path), null, GROUP_UNDO,
                                    "Clearing the look", FailurePolicy.CONTINUE)
                                // Marks that the home screen needs a restart for the cleared look
                                // to show.
                                imageResetNeeded = true
                            }
                        }
                    null -> Unit
                }
            }
            // A cleared look takes effect only after the home screen restarts.
            if (imageResetNeeded) {
                // Restarts the home screen, then brings its accessibility service back.
                step(Op.RestartHome(launcher), null, GROUP_UNDO,
                    "Restarting the home screen", FailurePolicy.CONTINUE)
                restoreAccessibility(GROUP_UNDO)
            }
        }

        /**
         * Before a factory reset: the TV's first home screen comes back, and
         * with it the setup wizard a switch put aside.
         */
        fun beforeFactoryReset() {
            // The earliest home switch by time, so the TV's first home screen comes back.
            val originalHome = journals.filter { it.op is Op.SetHome }
                .minByOrNull { it.atMs }?.prior?.home
            // Takes the first journal entry that disabled a setup wizard.
            val wraith = journals.firstOrNull {
                (it.op as? Op.Disable)?.pkg?.value in Denylist.setupWizards
            }?.let { (it.op as Op.Disable).pkg }
            when {
                originalHome != null && originalHome != launcher ->
                    useStockHome(originalHome, wizardFromJournal = wraith)
                // Turns the wizard back on only when it is still on the TV and off.
                wraith != null && wraith in snapshot.packages && isOff(wraith) ->
                    // No home to move back to, but the wizard still comes back.
                    enable(wraith, GROUP_HOME, "Switching the setup wizard back on")
            }
        }

        /**
         * Switches debugging off: wireless debugging where the TV has it
         * (Android 11 and newer), then debugging itself.
         */
        fun debugOff() {
            // The wireless setting exists only on API 30 and newer, and it goes off before
            // debugging itself.
            if (snapshot.facts.sdk >= 30) step(Op.SettingsPut(SettingKey.ADB_WIFI_ENABLED, "0"),
                Prior(settingValue = snapshot.settings[SettingKey.ADB_WIFI_ENABLED]),
                GROUP_SESSION_END, "Switching wireless debugging off", FailurePolicy.CONTINUE)
            step(Op.DebugOff, Prior(settingValue = snapshot.settings[SettingKey.ADB_ENABLED]),
                GROUP_SESSION_END, "Switching debugging off", FailurePolicy.CONTINUE)
        }

        /** Writes the restore point and its readable list to the TV. */
        fun writeRestorePoint(json: BlobRef, txt: BlobRef) {
            step(Op.Mkdir(RemoteDir.RESTORE), null, GROUP_RESTORE, "Preparing the restore point folder", FailurePolicy.CONTINUE)
            // The file's presence beforehand is recorded as unknown (null).
            step(Op.PushAsset(json, RemotePath(RemoteDir.RESTORE, listOf("restore-point.json")), json.sha256),
                Prior(present = null), GROUP_RESTORE, "Saving the restore point on the TV", FailurePolicy.CONTINUE)
            step(Op.PushAsset(txt, RemotePath(RemoteDir.RESTORE, listOf("restore.txt")), txt.sha256),
                Prior(present = null), GROUP_RESTORE, "Saving the restore list on the TV", FailurePolicy.CONTINUE)
        }

        /** Updates the launcher already on the TV from the same signer. */
        fun updateLauncher(artifact: LauncherArtifact) {
            if (artifact.pkg != launcher.pkg) {
                refuse("the launcher artifact is ${artifact.pkg.value}, not ${launcher.pkg.value}")
                return
            }
            val state = state(artifact.pkg)
            if (state == null) {
                refuse("the new home screen is not on this TV")
                return
            }
            if (state.signer == null) {
                refuse("the key of the home screen app on the TV cannot be read, so it is not updated")
                return
            }
            if (state.signer != artifact.signer) {
                refuse("the home screen app on the TV was installed with a different key; " +
                    "set the TV up again to replace it (D36)")
                return
            }
            // Checked before installRefusal, so an up-to-date launcher plans nothing, even on a TV
            // that refuses installs.
            if (state.versionCode >= artifact.versionCode) return // already current

            if (snapshot.facts.installRefusal) {
                refuse("this TV refuses app installs")
                return
            }
            installApk(artifact.blob, artifact.sha256, artifact.pkg, artifact.versionCode,
                artifact.signer, present = true, group = GROUP_LAUNCHER,
                narration = "Updating the home screen to version ${artifact.versionName}")
            // if our launcher is the home screen, start it again
            if (snapshot.home.resolved == launcher) {
                // Started again only when our launcher answers Home.
                step(Op.StartActivity(launcher, wait = true), null, GROUP_LAUNCHER,
                    "Starting the updated home screen", FailurePolicy.CONTINUE)
            }
        }

        fun reboot() {
            step(Op.Reboot, null, GROUP_REBOOT, "Restarting the TV", FailurePolicy.CONTINUE)
        }

        /**
         * An inverse that is not an enable switches the app back off.
         */
        private fun undoNarration(op: Op, pkg: PackageName): String = when (op) {
            is Op.Enable, is Op.DefaultState -> "Switching ${name(pkg)} back on"
            else -> "Switching ${name(pkg)} back off"
        }
    }

    companion object {
        const val GROUP_SWITCH_OFF = "switch_off"
        const val GROUP_CUSTOM = "custom"
        const val GROUP_PUT_BACK = "put_back"
        const val GROUP_LEFTOVERS = "leftovers"
        const val GROUP_THEME = "theme"
        const val GROUP_MODULE = "module"
        const val GROUP_UNDO = "undo"
        const val GROUP_LAUNCHER = "launcher"
        const val GROUP_REBOOT = "reboot"
        const val GROUP_RESTORE = "restore"
        const val GROUP_HOME = "home"
        const val GROUP_CURTAIN = "curtain"
        const val CURTAIN_PACKAGE = "tv.garverio.curtain"
        /**
         * Seconds the safety timer sleeps before it acts.
         */
        const val WATCHDOG_SECONDS = 150
        /** The pause after the progress screen's finale. */
        const val CURTAIN_SETTLE_SECONDS = 3
        const val REASON_TV_REFUSES_HOME =
            "this TV only allows its own home screen, so the new one is not installed and the switch is not possible"
        const val REASON_OLD_ANDROID =
            "the new home screen needs Android 8 or newer, and this TV has an older Android"
        const val GROUP_SESSION_END = "session_end"
        const val SECTION_HOME = "home_takeover"
        /**
         * API 26, Android 8. REASON_OLD_ANDROID and the progress-screen check depend on this
         * value.
         */
        const val TV_MIN_SDK = 26
        /** Title of the home switch group. */
        const val TITLE_HOME = "Needed for the new home screen"
        /** Description line for the old home screen row. */
        const val DESCRIPTION_OLD_HOME = "The old home screen. Switched off only after the new one works."
        /** Narration and row label for switching off the setup wizard. */
        const val NARRATION_WIZARD =
            "Switch off the first-run setup wizard so the new home screen can take over"
        /** Description line for the setup wizard row. */
        const val DESCRIPTION_WIZARD = "We switch it back on if you ever undo or reset the TV."
        const val REASON_WIZARD_SECTION_ONLY =
            "the first-run setup wizard is only switched off as part of the home screen switch"
        const val REASON_HOME_SCREEN =
            "it is the TV's own home screen; only the home screen switch changes it"
        const val REASON_WIZARD_WHILE_OURS =
            "on this TV the first-run setup wizard takes the Home button back; use the TV's own home screen first"
        /** Protected reason of an updater row that is kept on. */
        const val REASON_UPDATES =
            "it brings the TV's software and security updates, which this version of the app always keeps on"
        const val REASON_FIRE_OS_HOME =
            "it is Fire OS's own home screen, which Fire OS never lets anyone switch off"
        /** Protected reason of the rows the home switch itself switches off. */
        const val REASON_SWITCH_PART =
            "part of the home screen switch; it comes back on if the switch is undone"
        /** Narration for uninstalling a launcher signed with another key. */
        const val NARRATION_REPLACE_LAUNCHER =
            "Replace the home screen app (its look, order, app list, settings and card answers on the TV are reset)"
        const val NARRATION_CURTAIN = "Showing the progress on the TV"
        const val NARRATION_CURTAIN_SETTLE = "Giving the TV a moment"
        /** Hex characters of the SHA-256 used in a pushed APK's file name. */
        const val APK_NAME_HEX = 40

        /** The package an app op acts on; null for other ops. */
        fun packageOf(op: Op): PackageName? = when (op) {
            is Op.Disable -> op.pkg
            is Op.Enable -> op.pkg
            is Op.DefaultState -> op.pkg
            is Op.Uninstall -> op.pkg
            is Op.Install -> op.pkg
            is Op.InstallStream -> op.pkg
            else -> null
        }
    }
}
