/*
 * Holds two composable preview lambdas for the restore screen: a bare spinner, and
 * PreviewLoadingContent drawn inside a caller's ColumnScope.
 */
package tv.garverio.feature.backup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import tv.garverio.ui.design.component.Spinner

internal val RestoreScreenSpinnerPreview: @Composable () -> Unit = {
    Spinner()
}

internal val RestoreScreenLoadingPreview: @Composable ColumnScope.() -> Unit = {
    PreviewLoadingContent()
}
