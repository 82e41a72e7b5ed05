/*
 * Keeps composable lambdas as object properties, so each is built once and reused across
 * recompositions. One lays out the licence texts as rows, one shows a spinner, and one delegates
 * to LicencesContent.
 */
package tv.garverio.feature.manage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.garverio.ui.design.component.ListDivider
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.Spinner

object ComposableSingletonsManageScreensKt {
  // Licence rows, separated by dividers
  internal val lambda_610545916: @Composable ColumnScope.() -> Unit = {
    listOf(
      R.string.appsettings_licence_app,
      R.string.appsettings_licence_font,
      R.string.appsettings_licence_apache,
      R.string.appsettings_licence_bouncycastle
    ).forEachIndexed { i, id ->
      if (i > 0) {
        // The i > 0 check skips a divider before the first row, so four rows get three dividers.
        ListDivider()
      }
      ListRow(stringResource(id))
    }
  }

  internal val lambda_2022166022: @Composable () -> Unit = {
    Spinner()
  }

  /**
   * Wraps LicencesContent as a ColumnScope content lambda.
   */
  internal val lambda_156261069: @Composable ColumnScope.() -> Unit = {
    LicencesContent()
  }
}
