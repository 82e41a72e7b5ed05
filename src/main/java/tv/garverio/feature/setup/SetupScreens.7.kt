/*
 * Compose pieces for the setup flow that turn planner group and row summaries into on-screen
 * content. Each row becomes a diff item with package copy and a Plus suffix, and each group
 * becomes a collapsible section. Row toggles send keep intents through SetupActions. A why sheet
 * lists the rows that stay protected, and the dock sheet holds editor state keyed to the current
 * choices and column count.
 */
package tv.garverio.feature.setup

import android.icu.text.MessageFormat
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import tv.garverio.core.flows.AppChoice
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.core.model.PackageName
import tv.garverio.core.planner.GroupSummary
import tv.garverio.core.planner.RowSummary
import tv.garverio.ui.design.ChoiceAccess
import tv.garverio.ui.design.PackageCopy
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.DiffGroup
import tv.garverio.ui.design.component.DiffGroupSection
import tv.garverio.ui.design.component.DiffItem
import tv.garverio.ui.design.component.DockEditorState
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.component.UndoSnackbarState
import tv.garverio.ui.design.component.rememberUndoSnackbarState
import tv.garverio.ui.design.theme.CytTheme

// Flips the row's keep state and offers an undo that may first need the Plus check.
private fun keepWithUndo(
    actions: SetupActions,
    row: RowSummary,
    keptText: String,
    offText: String,
    locale: Locale,
    undo: UndoSnackbarState,
    plusChoice: (Boolean, () -> Unit) -> Unit,
) {
    // The row passed in is the snapshot from before the toggle, so row.off still holds the old
    // value for the message and the undo below.
    actions.intent(SetupIntent.Keep(row.pkg, row.off, null))
    val template = if (row.off) keptText else offText
    // The template is formatted with the named argument "name" set to the row's friendly name,
    // using the given locale.
    val message = MessageFormat(template, locale)
        .format(mapOf("name" to row.friendlyName))
    undo.show(message) {
        // The undo callback reuses the same pre-toggle row and re-sends Keep with the opposite
        // flag. It is routed through plusChoice, and the Plus flag is true only when row.off was
        // true and the package needs Plus.
        plusChoice(row.off && ChoiceAccess.requiresPlus(row.pkg)) {
            actions.intent(SetupIntent.Keep(row.pkg, !row.off, null))
        }
    }
}

@Composable
private fun RowSummary.toItem(): DiffItem {
    val context = LocalContext.current
    val copy = PackageCopy.of(context, pkg)
    // Protected rows never get the suffix, even when their package would need Plus.
    val paid = if (!protected && ChoiceAccess.requiresPlus(pkg)) " · Plus" else ""
    val supporting = buildString {
        append(copy.description)
        append('\n')
        append(copy.effect)
    }
    // The package name serves as both the key and the badge. GroupSection matches toggles back to
    // rows by this key.
    return DiffItem(
        key = pkg,
        title = copy.title + paid,
        supporting = supporting,
        badge = pkg,
        enabled = off,
        kept = protected && off,
    )
}

/**
 * True for protected rows whose off flag is false. WhyContent uses it to pick which rows to
 * explain.
 */
private val RowSummary.kept: Boolean
    get() = protected && !off

@Composable
private fun GroupSection(g: GroupSummary, custom: Boolean, onCollapse: () -> Unit, onToggle: (RowSummary) -> Unit) =
    DiffGroupSection(
        group = DiffGroup(
            tint = g.id,
            label = PackageCopy.text(LocalContext.current, g.title),
            items = g.rows.map { it.toItem() },
        ),
        onToggle = { item ->
            g.rows.firstOrNull { it.pkg == item.key && !it.protected }?.let(onToggle)
        },
        modifier = Modifier.padding(top = 16.dp),
        showAll = custom,
        totalInGroup = g.rows.size,
        onShowAll = onCollapse,
    )

@Composable
fun WhyContent(state: SetupState.Found) {
    SheetHeader(stringResource(R.string.customise_protected_why_title))
    // Rows from all groups are flattened in group order, and only those matching RowSummary.kept
    // are shown.
    state.plan.summary.groups.flatMap { group -> group.rows.filter { it.kept } }.forEach { row ->
        Text(
            text = row.friendlyName,
            style = CytTheme.type.titleMedium,
            color = CytTheme.colors.textPrimary,
            modifier = Modifier.padding(top = 16.dp),
        )
        // Falls back to the row's general description when no protection reason is set.
        Body(
            text = row.whyProtected ?: row.description,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
fun DockSheet(
    current: List<AppChoice>,
    apps: List<AppChoice>,
    columns: Int,
    onDone: (List<PackageName>) -> Unit,
    onDismiss: () -> Unit,
) {
    // The editor state is rebuilt whenever current or columns change, which drops any edits made
    // before that.
    val state = remember(current, columns) { DockEditorState(current.map { it.toDockApp() }, columns) }
    val scroll = rememberScrollState()
    val undo = rememberUndoSnackbarState()
    CytBottomSheet(onDismiss = onDismiss) {

    }
}
