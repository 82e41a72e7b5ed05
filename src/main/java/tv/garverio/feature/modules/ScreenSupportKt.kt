/*
 * Provides themed composable helpers for the modules screens: locale-aware ICU message formatting,
 * a spinner status row announced politely, body text and a padded section label.
 */
@file:JvmName("ScreenSupportKt")

package tv.garverio.feature.modules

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
import kotlin.Pair
import tv.garverio.ui.design.component.Overline
import tv.garverio.ui.design.component.Spinner
import tv.garverio.ui.design.theme.CytTheme

/**
 * Formats the string resource [id] as an ICU message with the named [args],
 * using the current configuration's locale.
 */
@Composable
fun msg(
  id: Int,
  vararg args: Pair<String, Any>,
): String {
  val pattern = stringResource(id)
  // With no arguments the raw resource string is returned unparsed, so ICU quoting such as doubled
  // apostrophes is left as written.
  if (args.isEmpty()) return pattern
  // Only the first locale in the configuration's list is used.
  val locale = LocalConfiguration.current.locales[0]
  // Keyed on a list since vararg arrays compare by identity, so equal arguments across
  // recompositions reuse the cached string.
  return remember(pattern, locale, args.toList()) {
    // If two pairs share a name, the later value wins in the map.
    MessageFormat(pattern, locale).format(args.toMap())
  }
}

@Composable
fun LiveLine(
  text: String,
  modifier: Modifier = Modifier,
) {
  // Merged semantics make spinner and text one node; the polite live region announces text changes
  // without interrupting.
  Row(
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
  Text(text, modifier, color = color, style = CytTheme.type.bodyMedium)
}

@Composable
fun SectionLabel(
  text: String,
  modifier: Modifier = Modifier,
) = Overline(text, modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp))
