/*
 * Holds one shared composable lambda, typed as column content, that renders PairingStepsContent.
 */
package tv.garverio.feature.connect

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    internal val `lambda$644184362`: @Composable (ColumnScope.() -> Unit) = @Composable {
        PairingStepsContent()
    }
}
