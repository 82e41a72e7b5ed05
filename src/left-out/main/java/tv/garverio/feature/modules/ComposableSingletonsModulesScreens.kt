/*
 * Caches one composable lambda that draws TiersContent in a ColumnScope, skipping the body when
 * the change bits show the receiver unchanged.
 */
package tv.garverio.feature.modules

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal object `ComposableSingletons$ModulesScreensKt` {
  @Suppress("UNCHECKED_CAST")
  internal val `lambda$89226329`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(89226329, false,
      { it: ColumnScope, `$composer`: Composer, `$changed`: Int ->
    var `$changed` = `$changed`
    sourceInformation(`$composer`, "C223@12893L14:ModulesScreens.kt#2fg1qn")
    // When the caller passed no bits for the receiver (bits 0x6 clear), ask the composer: 0x4
    // marks it changed, 0x2 unchanged.
    if (`$changed` and 0x6 == 0) {
      `$changed` = `$changed` or (
          if (`$composer`.changed(it)) 0x4 else 0x2
      )
    }
    // The body is skipped only when the masked bits equal exactly 0x12; for example 0x12 skips,
    // while 0x14 or 0x13 runs.
    if (`$composer`.shouldExecute((`$changed` and 0x13) != 0x12, `$changed` and 0x1)) {
      if (isTraceInProgress()) {
        traceEventStart(89226329, `$changed`, -1, "tv.garverio.feature.modules.ComposableSingletons\$ModulesScreensKt.lambda\$89226329.<anonymous> (ModulesScreens.kt:223)")

      }
      // Only the receiver's bits (mask 0xe) are forwarded.
      TiersContent(it, `$composer`, `$changed` and 0xe)
      if (isTraceInProgress()) {
        traceEventEnd()
      }

    } else {
      `$composer`.skipToGroupEnd()

    }

  },
  ) as Function3<ColumnScope, Composer, Int, Unit>
}
