package tv.garverio.feature.setup

import androidx.compose.runtime.Composable
import tv.garverio.ui.design.component.Spinner

/**
 * Static composable lambdas of the setup screens, held once so they need not be
 * recreated on recomposition.
 */
internal object `ComposableSingletons$SetupScreensKt` {
  /**
   * Captures nothing, so one shared instance serves every use.
   */
  internal val `lambda$-747769526`: @Composable () -> Unit = { Spinner() }
}
