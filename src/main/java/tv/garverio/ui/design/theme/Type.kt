package tv.garverio.ui.design.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp

import tv.garverio.ui.design.R

/**
 * Outfit is the single family: one variable font resource pinned to four weights through
 * FontVariation settings. Numeric-only values additionally apply the `tnum` tabular-figures
 * feature. Headings opt into LineBreak.Heading; everything else uses LineBreak.Simple.
 * Line height is centred with Trim = None, so no line edge is trimmed.
 */
@OptIn(ExperimentalTextApi::class)
val Outfit = FontFamily(
    Font(R.font.cyt_outfit, FontWeight.ExtraLight, variationSettings = FontVariation.Settings(FontVariation.weight(200))),
    Font(R.font.cyt_outfit, FontWeight.Light, variationSettings = FontVariation.Settings(FontVariation.weight(300))),
    Font(R.font.cyt_outfit, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.cyt_outfit, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
)

/**
 * Shared by every style that outfit() builds. Center splits extra leading evenly, so bodyLarge's
 * 16sp text in a 24sp line gets 4sp above and 4sp below.
 */
private val TrimStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

/**
 * Size and line height are whole sp values. Tracking is absolute sp, not em, so overline's
 * 2.0 stays 2sp at any font size. With tnum false, no feature string is set, so default figures
 * apply.
 */
private fun outfit(
    size: Int,
    line: Int,
    weight: FontWeight,
    tracking: Double,
    tnum: Boolean = false,
    heading: Boolean = false,
) = TextStyle(
    fontFamily = Outfit,
    fontSize = size.sp,
    lineHeight = line.sp,
    fontWeight = weight,
    letterSpacing = tracking.sp,
    lineHeightStyle = TrimStyle,
    fontFeatureSettings = if (tnum) "tnum" else null,
    lineBreak = if (heading) LineBreak.Heading else LineBreak.Simple,
)

/**
 * Only display and headline use LineBreak.Heading, and only numeral uses tabular figures.
 * Numeral's 64/64 leaves no leading. The mono style skips outfit(), so it gets no TrimStyle,
 * tracking or line-break setting.
 */
val DefaultCytType = CytType(
    display = outfit(40, 46, FontWeight.Light, -0.5, heading = true),   // t-display
    headline = outfit(30, 36, FontWeight.Light, -0.25, heading = true), // t-headline
    titleLarge = outfit(22, 28, FontWeight.Normal, 0.0),
    titleMedium = outfit(17, 24, FontWeight.Medium, 0.0),
    bodyLarge = outfit(16, 24, FontWeight.Normal, 0.0),                 // t-body
    bodyMedium = outfit(14, 20, FontWeight.Normal, 0.1),                // t-small
    bodySmall = outfit(12, 16, FontWeight.Normal, 0.2),                 // t-micro
    labelLarge = outfit(16, 20, FontWeight.Medium, 0.1),                // t-label
    labelMedium = outfit(13, 16, FontWeight.Medium, 0.2),               // t-tag
    overline = outfit(11, 16, FontWeight.Medium, 2.0),             // t-overline
    numeral = outfit(64, 64, FontWeight.ExtraLight, -1.0, tnum = true), // t-numeral
    mono = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    ),
)

/**
 * Map the Cyt roles onto M3 slots. Slots without a dedicated Cyt role reuse a neighbouring one:
 * headlineSmall takes headline, titleSmall takes titleMedium and labelSmall takes labelMedium.
 * overline has no M3 slot.
 */
fun CytType.toM3() = Typography(
    displaySmall = display,
    headlineMedium = headline,
    headlineSmall = headline,
    titleLarge = titleLarge,
    titleMedium = titleMedium,
    titleSmall = titleMedium,
    bodyLarge = bodyLarge,
    bodyMedium = bodyMedium,
    bodySmall = bodySmall,
    labelLarge = labelLarge,
    labelMedium = labelMedium,
    labelSmall = labelMedium,
)
