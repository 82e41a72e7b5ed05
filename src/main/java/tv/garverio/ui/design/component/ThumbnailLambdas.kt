/*
 * Calls ThumbnailPlaceholder from a private composable that has a BoxScope receiver.
 */
package tv.garverio.ui.design.component

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

@Composable private fun BoxScope.ThumbnailPlaceholderContent() = ThumbnailPlaceholder()
