/*
 * A private composable that draws only the sheet drag handle.
 */
package tv.garverio.ui.design.component

import androidx.compose.runtime.Composable

@Composable private fun SheetDragHandleContent() = SheetDragHandle()
