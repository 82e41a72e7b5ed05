package tv.garverio.feature.manage

import android.graphics.BitmapFactory
import android.icu.text.MessageFormat
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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
import kotlin.Pair
import tv.garverio.core.flows.ChipState
import tv.garverio.ui.design.component.Overline
import tv.garverio.ui.design.component.Spinner
import tv.garverio.ui.design.component.TvStatus
import tv.garverio.ui.design.theme.CytTheme

/**
 * Locale-aware ICU MessageFormat with named arguments.
 * Returns the plain string resource when no arguments are given.
 */
@Composable
fun msg(
    @StringRes id: Int,
    vararg args: Pair<String, Any>,
): String {
    val pattern = stringResource(id)
    // The raw resource is returned without MessageFormat, so quotes and braces in it stay literal
    // here but are parsed once any argument is passed.
    if (args.isEmpty()) return pattern
    // Only the first configured locale shapes plurals and number formats. A locale change misses
    // the cache and formats again.
    val locale = LocalConfiguration.current.locales[0]
    // args as a list: varargs-equals compares array identity, keys don't skip on recomposition.
    val asList = args.toList()
    return remember(pattern, locale, asList) {
        // Duplicate keys collapse in toMap, so the last pair with a given name wins.
        MessageFormat(pattern, locale).format(args.toMap())
    }
}

/** Service state -> design TvStatus. */
fun ChipState.toTvStatus(): TvStatus =
    when (this) {
        // The when is exhaustive, so a new ChipState entry won't compile until it is mapped here.
        ChipState.CONNECTED -> TvStatus.CONNECTED
        ChipState.WAITING -> TvStatus.WAITING
        ChipState.WORKING -> TvStatus.WORKING
        ChipState.DEBUGGING_OFF -> TvStatus.DEBUGGING_OFF
        ChipState.OFFLINE -> TvStatus.OFFLINE
    }

/** PNG bytes -> ImageBitmap, or null when the bytes are absent or can't be decoded. */
@Composable
fun rememberPng(bytes: ByteArray?) =
    remember(bytes) {
        // Undecodable bytes give null, and anything thrown is also turned into null. The key is
        // the array's identity, so a new array with equal contents is decoded again.
        bytes?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }.getOrNull() }
    }

/**
 * Spinner with a status line; the row merges its descendants and is announced as a
 * polite live region when the text changes.
 */
@Composable
fun LiveLine(
    text: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier =
            modifier
                .padding(start = 4.dp, top = 20.dp)
                .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spinner()
        Text(text, color = CytTheme.colors.textPrimary, style = CytTheme.type.bodyMedium)
    }
}

@Composable
fun Body(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = CytTheme.colors.textSecondary,
) {
    Text(
        text,
        modifier = modifier,
        color = color,
        style = CytTheme.type.bodyMedium,
    )
}

// Section label with space above it and a smaller gap beneath.
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    Overline(text, modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp))
}
