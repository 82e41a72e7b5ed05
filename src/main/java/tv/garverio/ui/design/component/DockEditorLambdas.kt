/*
 * Wraps two dock editor visuals as private composables: an accent-tinted plus icon and a grip
 * handle.
 */
package tv.garverio.ui.design.component

import androidx.compose.runtime.Composable
import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.CytTheme

@Composable
private fun DockEditorPlusIcon() {
    CytIcon(
        CytIcons.Plus,
        null,
        tint = CytTheme.colors.accent,
    )
}
@Composable private fun DockEditorGripHandle() = Grip()
