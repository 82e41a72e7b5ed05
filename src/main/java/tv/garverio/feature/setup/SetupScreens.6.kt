/*
 * Builds the customise sheet for a found setup plan: a header with live counts, an info banner,
 * the plan's groups as open sections or collapsed cards, and a final protected section. Rows that
 * are kept are pulled out of every group into that protected section, and groups left with no rows
 * are dropped. Which groups are open is held in a saveable list of ids. Expanding or collapsing a
 * group edits that list, which regroups the segments on the next composition. Row toggles go
 * through the plus-choice guard before rowToggleAction runs.
 */
package tv.garverio.feature.setup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupState
import tv.garverio.core.model.Level
import tv.garverio.core.planner.GroupSummary
import tv.garverio.core.planner.RowSummary
import tv.garverio.core.planner.getSwitchOffCount
import tv.garverio.ui.design.ChoiceAccess
import tv.garverio.ui.design.PackageCopy
import tv.garverio.ui.design.component.Banner
import tv.garverio.ui.design.component.BannerTone
import tv.garverio.ui.design.component.CollapsedGroupsCard
import tv.garverio.ui.design.component.DiffGroup
import tv.garverio.ui.design.component.ProtectedGroupSection
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.component.UndoSnackbarState
import tv.garverio.ui.design.component.rememberEmphasis
import tv.garverio.ui.design.component.rememberPlusChoiceGuard

/**
 * initiallyOpen is read only when the saveable state is first created; null means every shown
 * group starts open.
 */
@Composable
fun ColumnScope.CustomiseContent(
    state: SetupState.Found,
    extras: SetupExtras,
    actions: SetupActions,
    undo: UndoSnackbarState,
    onWhy: () -> Unit,
    onCopyCommands: (String) -> Unit,
    initiallyOpen: List<String>? = null,
) {
    val plusChoice = rememberPlusChoiceGuard()
    val summary = state.plan.summary
    // Summed before kept rows are filtered out, so total counts protected rows too.
    val total = summary.groups.sumOf { it.total }
    val off = summary.getSwitchOffCount()
    val custom = state.level == Level.CUSTOM
    val keptText = stringResource(R.string.customise_snackbar_kept)
    val offText = stringResource(R.string.customise_snackbar_off)
    val locale = LocalConfiguration.current.locales[0]

    // The off count's own text is passed as the emphasis, so with 40 total and 7 off, the "7"
    // inside the message is the highlighted part.
    SheetHeader(
        title = stringResource(R.string.customise_title),
        caption = rememberEmphasis(
            msg(R.string.customise_live, "total" to total, "off" to off),
            off.toString(),
        ),
        subLine = stringResource(R.string.customise_nothing_deleted),
    )
    Banner(
        text = stringResource(R.string.cyt_ai_tier_help),
        tone = BannerTone.INFO,
        modifier = Modifier.padding(top = 12.dp),
    )

    // Kept rows from all groups are gathered in group order, and only into the protected section.
    val protectedRows = summary.groups.flatMap { g -> g.rows.filter { it.kept() } }
    // A group whose rows are all kept ends up empty and is removed, so it gets neither a section
    // nor a card.
    val groups = summary.groups
        .map { g -> g.copy(rows = g.rows.filterNot { it.kept() }) }
        .filter { it.rows.isNotEmpty() }

    // Ids of the groups shown open; defaults to every group open.
    var openIds by rememberSaveable {
        // Only membership is ever tested, so a saved id that matches no current group has no
        // effect.
        mutableStateOf(initiallyOpen ?: groups.map { it.id })
    }
    // Consecutive collapsed groups coalesce into one card; an open group stands alone.
    var segments: MutableList<List<GroupSummary>> = mutableListOf()
    // For groups A, B, C, D with only B open, the segments are [A], [B], [C, D]. C starts a new
    // segment because the segment before it is open, and D joins C's segment.
    for (g in groups) {
        val open = g.id in openIds
        val lastSeg = segments.lastOrNull()
        val coalesce = !open && lastSeg != null && lastSeg.first().id !in openIds
        if (coalesce) segments[segments.lastIndex] = lastSeg!! + g else segments.add(listOf(g))
    }
    segments.forEach { seg ->
        val g = seg.first()
        // Keyed by the segment's first group id, so composition state follows that group when the
        // segments shift.
        key(g.id) {
            // A segment whose first group is open always holds just that one group.
            if (g.id in openIds) {
                // Remembered so a per-app toggle doesn't hand GroupSection new callbacks.
                val onCollapse = remember(g) {
                    {
                        openIds = openIds - g.id
                    }
                }
                // The callback is rebuilt only when a captured input changes, including the locale
                // and the snackbar texts.
                val onToggle = remember(plusChoice, actions, keptText, offText, locale, undo) {
                    { row: tv.garverio.core.planner.RowSummary ->
                        val enabling = !row.off && ChoiceAccess.requiresPlus(row.pkg)
                        plusChoice(enabling) {
                            rowToggleAction(actions, row, keptText, offText, locale, undo, plusChoice)
                        }
                    }
                }
                GroupSection(g = g, custom = custom, onCollapse = onCollapse, onToggle = onToggle)
            } else {
                // Each group in the collapsed run becomes its own entry, keyed by its group id.
                val collapsed = seg.map { grp ->
                    DiffGroup(
                        key = grp.id,
                        label = PackageCopy.text(LocalContext.current, grp.title),
                        items = grp.rows.map { it.toItem() },
                    )
                }
                CollapsedGroupsCard(
                    groups = collapsed,
                    onExpand = { g2 ->
                        openIds = openIds + g2.key
                    },
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        }
    }

    // The protected section is shown only when at least one row is kept.
    if (protectedRows.isNotEmpty()) {
        ProtectedGroupSection(
            title = stringResource(R.string.customise_protected_title),
            rows = protectedRows.map { it.toItem() },
            onWhy = onWhy,
            modifier = Modifier.padding(top = 16.dp),
            custom = custom,
        )
    }
}
