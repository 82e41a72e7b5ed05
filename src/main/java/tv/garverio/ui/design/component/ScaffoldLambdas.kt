/*
 * Two private composables that emit nothing, for use as empty slots.
 */
package tv.garverio.ui.design.component

import androidx.compose.runtime.Composable

@Composable private fun ScaffoldEmptyContent() {}

@Composable private fun ScaffoldEmptyContentAlt() {}
