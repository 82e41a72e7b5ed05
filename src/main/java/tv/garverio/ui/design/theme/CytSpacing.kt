package tv.garverio.ui.design.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * CytSpacing — the 4dp-base spacing scale + named app metrics.
 * Default horizontal gutter 20dp (16dp on screens narrower than 360dp).
 */
object CytSpacing {
    // 4dp-base scale.
    val s4 = 4.dp
    /**
     * Every step is a multiple of 4dp; s56 is 14 × 4.
     */
    val s8 = 8.dp
    val s12 = 12.dp
    val s16 = 16.dp
    val s20 = 20.dp
    val s24 = 24.dp
    val s32 = 32.dp
    val s40 = 40.dp
    val s56 = 56.dp

    val gutter = 20.dp
    val gutterNarrow = 16.dp
    val titleTop = 32.dp
    val titleGap = 12.dp
    val primaryAboveInset = 16.dp

    val secondaryAboveInset = 8.dp
    val touchTarget = 48.dp
    val buttonHeight = 56.dp
    val chipHeight = 32.dp
    val topBarHeight = 56.dp
    val cardPadding = 20.dp
    val rowMinHeight = 56.dp
    val rim = 1.dp

    /**
     * The comparison is strict, so a 360dp-wide screen gets the 20dp gutter and a 359dp one gets
     * 16dp.
     */
    fun gutterFor(screenWidth: Dp): Dp = if (screenWidth < 360.dp) gutterNarrow else gutter
}
