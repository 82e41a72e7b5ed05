/*
 * Measures a status, a title and an optional step, then places them in one row as wide as the max
 * width. Status and step are measured first without minimum sizes, and a step zero pixels wide
 * counts as absent. The title goes last, capped to the width the status, the 14dp gap and any step
 * beside it leave. The step is always right-aligned.
 */
package tv.garverio.ui.design.component

import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Lays out a dock row: tile, name and optional controls. The controls sit beside the name
 * when they fit in the width left after the tile, otherwise below the first line.
 */
internal object DockRowMeasurePolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        val statusMeasurables = measurables[0]
        val titleMeasurables = measurables[1]
        val stepMeasurables = measurables[2]
        val gap = 14.dp.roundToPx()
        val stepGap = 4.dp.roundToPx()
        val free = constraints.copy(minWidth = 0, minHeight = 0)

        val statusPlaceable = statusMeasurables.first().measure(free)
        val stepPlaceable = stepMeasurables.firstOrNull()?.measure(free)?.takeIf { it.width > 0 }
        val remaining = (constraints.maxWidth - statusPlaceable.width - gap).coerceAtLeast(0)
        val titleMeasurable = titleMeasurables.first()
        // Tests the title's min intrinsic width, not its full width, so the step stays beside it
        // when the title can narrow; with remaining 300 and a step 80 wide, it fits while that
        // width is at most 206.
        val stepBesideTitle = stepPlaceable == null ||
            titleMeasurable.minIntrinsicWidth(constraints.maxHeight) + gap + stepPlaceable.width <=
            remaining
        val titlePlaceable = titleMeasurable.measure(
            Constraints(
                maxWidth = (if (stepBesideTitle && stepPlaceable != null) remaining - stepPlaceable.width - gap else remaining)
                    .coerceAtLeast(0),
            ),
        )

        val naturalHeight = maxOf(
            statusPlaceable.height,
            titlePlaceable.height,
            if (stepBesideTitle) stepPlaceable?.height ?: 0 else 0,
        )
        // With the step moved below, the height adds the 4dp stepGap and the step's height to the
        // first line's height.
        val rowHeight = if (stepBesideTitle || stepPlaceable == null) naturalHeight else naturalHeight + stepGap + stepPlaceable.height
        val height = maxOf(rowHeight, constraints.minHeight)
        return layout(constraints.maxWidth, height) {
            // Centres the whole block when minHeight exceeds its height; each first-line item is
            // centred within naturalHeight.
            val rowTop = (height - rowHeight) / 2
            statusPlaceable.placeRelative(x = 0, y = rowTop + (naturalHeight - statusPlaceable.height) / 2)
            titlePlaceable.placeRelative(x = statusPlaceable.width + gap, y = rowTop + (naturalHeight - titlePlaceable.height) / 2)
            if (stepPlaceable != null) when {
                stepBesideTitle -> stepPlaceable.placeRelative(
                    x = constraints.maxWidth - stepPlaceable.width,
                    y = rowTop + (naturalHeight - stepPlaceable.height) / 2,
                )
                else -> stepPlaceable.placeRelative(x = constraints.maxWidth - stepPlaceable.width, y = rowTop + naturalHeight + stepGap)
            }
        }
    }
}
