package tv.garverio.feature.setup

import android.graphics.BitmapFactory
import android.icu.text.MessageFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.ChipState
import tv.garverio.core.flows.StopCase
import tv.garverio.ui.design.component.Spinner
import tv.garverio.ui.design.component.TvStatus
import tv.garverio.ui.design.theme.CytTheme

/**
 * Resolves a string resource as an ICU message pattern, filling in the named arguments in the
 * current locale. The formatted result is remembered per pattern, locale and arguments.
 */
@Composable
fun msg(
    id: Int,
    vararg args: Pair<String, Any>,
): String {
    val pattern = stringResource(id)
    if (args.isEmpty()) return pattern // the plain pass does not stage a formatter or an arg map
    // Only the primary locale is used, and a locale change formats again.
    val locale = LocalConfiguration.current.locales[0]
    // Arrays compare by identity and each call builds a fresh vararg array, so the list of pairs
    // is the cache key; it compares by value, and the format is kept across recompositions.
    val named = args.toList()
    return remember(pattern, locale, named) {
        // If two arguments share a name, the later pair wins.
        MessageFormat(pattern, locale).format(args.toMap())
    }
}

/** Decodes the bytes once per array; missing or undecodable data gives null. */
@Composable
fun rememberPng(bytes: ByteArray?): ImageBitmap? =
    remember(bytes) { bytes?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }.getOrNull() } }

/**
 * This has no else branch, so a new ChipState entry will not compile until it is mapped here.
 */
fun ChipState.toTvStatus(): TvStatus =
    when (this) {
        ChipState.CONNECTED -> TvStatus.CONNECTED
        ChipState.WAITING -> TvStatus.WAITING
        ChipState.WORKING -> TvStatus.WORKING
        ChipState.DEBUGGING_OFF -> TvStatus.DEBUGGING_OFF
        ChipState.OFFLINE -> TvStatus.OFFLINE
    }

/** Whether the stop screen offers its primary action for this case. */
fun StopCase.primaryActs(): Boolean =
    when (this) {
        // Every case listed here returns false, and any case not listed gets the primary action
        // through else.
        StopCase.TV_NOT_SUPPORTED -> false

        StopCase.WRONG_NETWORK, StopCase.IDENTITY_CHANGED, StopCase.TV_REFUSES_HOME -> false

        StopCase.PAIRING_NEEDED -> false

        StopCase.UNDONE -> false

        StopCase.HOME_TIMED_OUT, StopCase.INSTALL_FAILED -> false

        else -> true
    }

/** Whether the stop screen offers its secondary action for this case. */
fun StopCase.secondaryActs(): Boolean =
    when (this) {
        // Any other case, including new ones, gets no secondary action.
        StopCase.CONNECTION_LOST, StopCase.STEP_FAILED, StopCase.HOME_TIMED_OUT, StopCase.RESUME_AFTER_DEATH -> true

        else -> false
    }

/**
 * Whether the stop screen offers its tertiary action; both cases also get the secondary action.
 */
fun StopCase.tertiaryActs(): Boolean =
    when (this) {
        StopCase.CONNECTION_LOST, StopCase.STEP_FAILED -> true

        else -> false
    }

/** Body text in the theme's medium body style, secondary text colour by default. */
@Composable
fun Body(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = CytTheme.colors.textSecondary,
) {
    Text(text = text, modifier = modifier, style = CytTheme.type.bodyMedium, color = color)
}

/**
 * A status line announced politely to accessibility services when it changes; the optional
 * spinner and the text are merged into one semantics node.
 */
@Composable
fun StatusLine(
    text: String,
    modifier: Modifier = Modifier,
    busy: Boolean = true,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier.semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
    ) {
        if (busy) Spinner()
        // The weight gives the text the width left after the spinner, so long text wraps inside
        // the row.
        Text(
            text = text,
            style = CytTheme.type.bodyMedium,
            color = CytTheme.colors.textPrimary,
            modifier = Modifier.weight(1f),
        )
    }
}
