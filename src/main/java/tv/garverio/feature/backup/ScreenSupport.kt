/*
 * Formats localized strings and lays out the small text rows of the backup screens. msg resolves a
 * string resource and, when given named arguments, formats it through ICU for the current locale,
 * caching the result across recompositions; its String output is what LiveLine, Body and
 * SectionLabel display with theme colors and type.
 */
package tv.garverio.feature.backup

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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import tv.garverio.ui.design.component.Overline
import tv.garverio.ui.design.component.Spinner
import tv.garverio.ui.design.theme.CytTheme

/**
 * Substitutes named `{argument}`s from [args] into the template identified by [id] using the
 * ICU message format, so plural rules and per-locale grouping or decimal separators apply.
 */
@Composable
internal fun msg(
    @StringRes id: Int,
    vararg args: Pair<String, Any>,
): String {
    val pattern = stringResource(id)
    // With no arguments the pattern is returned as is, so ICU quoting and braces in it are never
    // processed.
    if (args.isEmpty()) return pattern
    val locale = LocalConfiguration.current.locales[0]
    // A List compares by content, unlike the fresh vararg array, so remember keeps its cached
    // result while the arguments stay equal.
    val arguments = args.toList()
    return remember(pattern, locale, arguments) {
        // If a name repeats, toMap keeps its last value.
        MessageFormat(pattern, locale).format(args.toMap())
    }
}

/**
 * A single polite live line: a spinner followed by [text]. The polite live region announces
 * each phase as it advances.
 */
@Composable
internal fun LiveLine(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .padding(start = 4.dp, top = 20.dp)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spinner()
        Text(
            text = text,
            color = CytTheme.colors.textPrimary,
            style = CytTheme.type.bodyMedium,
        )
    }
}

/**
 * Body uses the secondary text color unless a caller passes another.
 */
@Composable
internal fun Body(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = CytTheme.colors.textSecondary,
) {
    Text(text = text, modifier = modifier, color = color, style = CytTheme.type.bodyMedium)
}

@Composable
internal fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Overline(text = text, modifier = modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp))
}
