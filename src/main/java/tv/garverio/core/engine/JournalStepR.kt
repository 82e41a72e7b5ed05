package tv.garverio.core.engine

import tv.garverio.core.model.Op
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.GuardedSection
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.PlanKind
import tv.garverio.core.planner.PlanSummary

/**
 * Rebuild the resumable setup [Plan] from a journal that ends inside an armed home section.
 *
 * The journal must start with the [JournalRecord.PlanStart] of [tvId]. The live section's ops are the
 * Begin records after its ARMED up to the first rollback. Its undo confirms home, kills the watchdog
 * armed under the section's token, re-enables the disabled packages and restores the previous home.
 *
 * Null when there is no matching PlanStart, no live section, or no watchdog arm for its token.
 */
internal object JournalStepR {
    fun build(records: List<JournalRecord>, tvId: TvId): Plan? {
        // Anything other than a PlanStart first, or a PlanStart for another TV, yields no plan.
        val start = records.firstOrNull() as? JournalRecord.PlanStart ?: return null
        if (start.tvId != tvId) return null

        // A section is live from its ARMED until a terminal record of the same name.
        var armedAt = -1
        // Only one section is tracked: a later ARMED replaces the earlier one, and a terminal
        // record closes it only when its name matches.
        var open: JournalRecord.Section? = null
        records.forEachIndexed { i, r ->
            if (r !is JournalRecord.Section) return@forEachIndexed
            when (r.state) {
                SectionState.ARMED -> {
                    open = r
                    armedAt = i
                }

                SectionState.CONFIRMED, SectionState.ROLLED_BACK -> {
                    if (r.name == open?.name) {
                        open = null
                        armedAt = -1
                    }
                }
            }
        }
        // armedAt is never -1 past this point, since it is set together with open.
        val live = open ?: return null

        // The section's own ops: the Begin records after its ARMED, up to the first rollback.
        val inside = records.drop(armedAt + 1)
            .takeWhile { it !is JournalRecord.Rollback }
            .filterIsInstance<JournalRecord.Begin>()
        val arm = inside
            .firstOrNull { (it.op as? Op.ArmHomeWatchdog)?.token == live.token }
            ?: return null

        // The cast cannot fail: firstOrNull matched this op type.
        val home = (arm.op as Op.ArmHomeWatchdog).stock
        // distinct() re-enables a package once even if it was disabled twice; order follows first
        // disable.
        val pkgs = inside
            .mapNotNull { (it.op as? Op.Disable)?.pkg }
            .distinct()

        // The home to restore: the one a SetHome replaced, else the stock home the watchdog was armed with.
        val setHome = inside.firstOrNull { it.op is Op.SetHome }
        // The home a SetHome replaced wins over the stock home.
        val expected = setHome?.prior?.home ?: home

        // Fixed order: confirm and kill the watchdog first, then re-enable packages, then set,
        // verify and press home.
        val undo = listOf(
            Op.ConfirmHome(live.token),
            Op.KillWatchdog(live.token),
        ) + pkgs.map { Op.Enable(it) } +
            listOf(Op.SetHome(expected), Op.VerifyHome(expected), Op.PressHome)

        // The section spans from the watchdog Begin to the highest Begin index inside it; inside
        // is non-empty because arm was found in it.
        val guarded = GuardedSection(
            name = live.name,
            from = arm.i,
            to = inside.maxOf { it.i },
            token = live.token,
            0L,
            expectedHome = (setHome?.op as? Op.SetHome)?.component ?: expected,
            rollbackIfFocus = emptySet(),
            rollback = undo,
        )
        // The plan holds no steps; only the guarded section is resumed.
        return Plan(
            id = start.planId,
            tvId = tvId,
            kind = PlanKind.SETUP,
            baseSnapshot = start.base,
            steps = emptyList(),
            sections = listOf(guarded),
            summary = PlanSummary(emptyList(), emptyList(), emptyList(), homeScreenPossible = false, replacesLauncher = false),
            hash = start.hash,
            createdAtMs = start.atMs,
            appVersion = start.app,
        )
    }
}
