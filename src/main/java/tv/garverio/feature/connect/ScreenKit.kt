/*
 * Supplies small Compose helpers for the connect screens: localized message formatting, PNG
 * decoding into bitmaps, mappings from flow enums to display values, and two text building blocks.
 * msg and rememberPng cache their work with remember, so they recompute only when their keys
 * change. Body and StatusLine both draw text in the theme's bodyMedium style, and StatusLine adds
 * an optional spinner and live-region semantics.
 */
package tv.garverio.feature.connect

import android.graphics.BitmapFactory
import android.icu.text.MessageFormat

import androidx.annotation.StringRes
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

// Looks up a string resource; when named arguments are given, the resource
// is formatted as an ICU MessageFormat pattern in the current locale and
// the result is remembered per pattern, locale and arguments.
@Composable
fun msg(
    @StringRes id: Int,
    vararg args: Pair<String, Any>,
): String {
    val rawPattern = stringResource(id)
    // With no arguments the resource text is returned as is, never parsed as a pattern, so its
    // apostrophes and braces stay as written.
    if (args.isEmpty()) {
        return rawPattern
    }

    // Only the first locale in the configuration's list is used for formatting.
    val locale = LocalConfiguration.current.locales[0]
    // args is turned into a list so the key compares pairs by content; a vararg array compares by
    // identity and would miss the cache on every recomposition.
    return remember(rawPattern, locale, args.toList()) {
        // Named placeholders are looked up in args.toMap(), where a repeated name keeps its last
        // value.
        MessageFormat(
            rawPattern,
            locale,
        ).format(args.toMap())
    }
}

/** Decodes PNG bytes into an ImageBitmap — null when there are no bytes or they can't be decoded. */
@Composable
fun rememberPng(bytes: ByteArray?): ImageBitmap? =
    remember(bytes) {
        bytes?.let {
            // decodeByteArray returns null for unreadable data, and runCatching turns any thrown
            // exception into null as well.
            runCatching {
                BitmapFactory
                    .decodeByteArray(
                        /* data = */ it,
                        /* offset = */ 0,
                        /* length = */ it.size,
                    )?.asImageBitmap()
            }.getOrNull()
        }
    }

/**
 * Maps each chip state onto the design status of the same name; with no else branch, the when must
 * cover every ChipState.
 */
internal fun ChipState.toTvStatus(): TvStatus =
    when (this) {
        ChipState.CONNECTED -> TvStatus.CONNECTED
        ChipState.WAITING -> TvStatus.WAITING
        ChipState.WORKING -> TvStatus.WORKING
        ChipState.DEBUGGING_OFF -> TvStatus.DEBUGGING_OFF
        ChipState.OFFLINE -> TvStatus.OFFLINE
    }

/**
 * Gives false for the eight listed stop cases and true for every other case, including any added
 * later, through the else branch.
 */
internal fun StopCase.primaryActs(): Boolean =
    when (this) {
        StopCase.HOME_TIMED_OUT -> false
        StopCase.PAIRING_NEEDED -> false
        StopCase.TV_REFUSES_HOME -> false
        StopCase.WRONG_NETWORK -> false
        StopCase.IDENTITY_CHANGED -> false
        StopCase.TV_NOT_SUPPORTED -> false
        StopCase.INSTALL_FAILED -> false
        StopCase.UNDONE -> false
        else -> true
    }

/**
 * Plain body text whose color defaults to the theme's secondary text color.
 */
@Composable
internal fun Body(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = CytTheme.colors.textSecondary,
) {
    Text(
        modifier = modifier,
        text = text,
        style = CytTheme.type.bodyMedium,
        color = color,
    )
}

/** A status line with an optional spinner, announced politely to accessibility services as it changes. */
@Composable
internal fun StatusLine(
    text: String,
    modifier: Modifier = Modifier,
    busy: Boolean = true,
) {
    // mergeDescendants makes the spinner and text one node, so the polite live region announces
    // the line as a whole without cutting off current speech.
    Row(
        modifier =
            modifier.semantics(mergeDescendants = true) {
                liveRegion = LiveRegionMode.Polite
            },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // busy defaults to true, so callers pass false to show the text alone.
        if (busy) {
            Spinner()
        }

        // weight(1f) gives the text all the width left after the spinner and the 12 dp gap.
        Text(
            modifier = Modifier.weight(1f),
            text = text,
            style = CytTheme.type.bodyMedium,
            color = CytTheme.colors.textPrimary,
        )
    }
}
