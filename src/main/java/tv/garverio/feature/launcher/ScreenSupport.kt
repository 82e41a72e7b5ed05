package tv.garverio.feature.launcher

import android.icu.text.MessageFormat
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
 * Formats a localized message. `android.icu.text.MessageFormat` understands named
 * `{placeholder}` arguments and selects plural forms according to the current locale's rules.
 * Without arguments the string resource is returned unchanged.
 */
@Composable
internal fun msg(id: Int, vararg args: Pair<String, Any>): String {
    val pattern = stringResource(id)
    // With no arguments the pattern is never parsed, so braces and apostrophes stay literal.
    if (args.isEmpty()) return pattern
    // Plural rules follow the first, primary locale.
    val locale = LocalConfiguration.current.locales[0]
    // remember keyed on pattern, locale and the argument values.
    return remember(pattern, locale, args.toList()) {
        // With a repeated argument name, toMap keeps the last value.
        MessageFormat(pattern, locale).format(args.toMap())
    }
}

/** A plain progress line with no surrounding card — an in-flight operation's label and spinner. */
@Composable
internal fun LiveLine(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier =
            modifier
                .padding(start = 4.dp, top = 20.dp)
                .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spinner()
        Text(text = text, color = CytTheme.colors.textPrimary, style = CytTheme.type.bodyMedium)
    }
}

/** Supporting body copy. */
@Composable
internal fun Body(text: String, modifier: Modifier = Modifier, color: Color = CytTheme.colors.textSecondary) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        style = CytTheme.type.bodyMedium,
    )
}

/**
 * Overline section heading; its appearance comes from `Overline`.
 */
@Composable
internal fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Overline(
        text,
        modifier = modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp),
    )
}
