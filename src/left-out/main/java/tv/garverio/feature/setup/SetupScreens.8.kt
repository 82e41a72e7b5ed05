/*
 * Builds the dock-editor step of setup: a private sheet body wraps DockContent in a scrolling
 * column and overlays the undo snackbar, while DockContent stacks a header, the editor and a Done
 * button. DockContent only calls a no-argument onDone, and the sheet body supplies one that turns
 * the editor's app keys into package names. The sheet's ScrollState and undo state are handed down
 * to DockEditor.
 */
package tv.garverio.feature.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.AppChoice
import tv.garverio.core.model.PackageName
import tv.garverio.ui.design.component.DockApp
import tv.garverio.ui.design.component.DockEditor
import tv.garverio.ui.design.component.DockEditorState
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.component.UndoSnackbarHost
import tv.garverio.ui.design.component.UndoSnackbarState

// Body of the dock-editor bottom sheet: a scrolling column with the editor,
// and the undo snackbar overlaid at the bottom edge of the sheet.
@Composable
private fun ColumnScope.dockSheetContent(
    scroll: ScrollState,
    undo: UndoSnackbarState,
    state: DockEditorState,
    apps: List<AppChoice>,
    onDone: (List<PackageName>) -> Unit,
) {
    // The Box lets the snackbar sit over the column, outside the scrolling content, so scrolling
    // the editor does not move it away from the bottom edge.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.verticalScroll(scroll),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Reports the current dock order as package names.
            val onDoneWithKeys =
                remember(onDone, state) {
                    { onDone(state.apps.map { PackageName(it.key) }) }
                }
            // The wrapped callback reads state.apps only when invoked, so Done reports the order
            // at click time; keys "a", "b" become PackageName("a"), PackageName("b").
            DockContent(state, apps, onDoneWithKeys, scroll, undo)
        }
        UndoSnackbarHost(undo, Modifier.align(Alignment.BottomCenter))
    }
}

// Dock editor section: header with the column count, the editor over the
// mapped apps, then the Done button.
@Composable
fun DockContent(
    state: DockEditorState,
    apps: List<AppChoice>,
    onDone: () -> Unit,
    scroll: ScrollState? = null,
    undo: UndoSnackbarState? = null,
) {
    // The body message gets state.columns as its count argument.
    SheetHeader(
        stringResource(R.string.dock_title),
        null,
        null,
        msg(R.string.dock_body, "count" to state.columns),
    )
    // Keyed on apps, so tiles are rebuilt only when the app list changes, not on every
    // recomposition.
    val tiles = remember(apps) { apps.map { it.toDockApp() } }
    DockEditor(
        state = state,
        apps = tiles,
        sheetScroll = scroll,
        undo = undo,
    )
    PrimaryButton(
        text = stringResource(R.string.action_done),
        onClick = onDone,
        modifier = Modifier.padding(top = 20.dp),
    )
}

/**
 * Copies the raw package string and display name into the DockApp form that DockEditor takes.
 */
fun AppChoice.toDockApp(): DockApp = DockApp(pkg.value, name)
