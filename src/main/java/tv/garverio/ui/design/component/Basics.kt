package tv.garverio.ui.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.toUpperCase
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.garverio.ui.design.R
import tv.garverio.ui.design.theme.CytTheme

/**
 * Ikona w rozmiarze [size] (domyślnie 20dp), zabarwiona [tint].
 */
@Composable
fun CytIcon(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = CytTheme.colors.textPrimary,
    size: Dp = 20.dp,
) {
    Icon(
        imageVector = icon,
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        tint = tint,
    )
}

/**
 * Ikonowy przycisk: pole dotyku 48dp, ikona 24dp.
 */
@Composable
fun CytIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = CytTheme.colors.textPrimary,
) {
    // 48dp keeps the minimum touch target, while the 24dp icon is centred inside it.
    IconButton(
        onClick = onClick,
        modifier = modifier.size(48.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp),
            tint = tint,
        )
    }
}

/**
 * Kręcące się kółeczko — wskaźnik ładowania. Tor ma kolor wskaźnika z przezroczystością 20%.
 */
@Composable
fun Spinner(
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    color: Color = CytTheme.colors.textPrimary,
    strokeWidth: Dp = 2.dp,
) {
    // copy replaces alpha instead of multiplying it, so the track is always at 0.2 alpha, even for
    // a half-transparent color.
    CircularProgressIndicator(
        modifier = modifier.size(size),
        color = color,
        strokeWidth = strokeWidth,
        trackColor = color.copy(alpha = 0.2f),
    )
}

/** Mikroetykieta (overline), np. „KROK 3 Z 5": tekst wielkimi literami według bieżącego locale, styl `overline`. */
@Composable
fun Overline(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = CytTheme.colors.textTertiary,
) {
    // Case mapping depends on the locale. For example, Turkish maps "i" to a dotted capital I.
    Text(
        text = text.toUpperCase(Locale.current),
        modifier = modifier,
        color = color,
        style = CytTheme.type.overline,
    )
}

/**
 * Licznik kroku jako overline, dwa warianty:
 *  - bez [extra] -> „KROK 3 Z 5".
 *  - z [extra] -> krok, liczba kroków i dodatkowa etykieta.
 */
@Composable
fun StepCounter(current: Int, total: Int, modifier: Modifier = Modifier, extra: String? = null) {
    // An empty extra still selects the variant with the extra label. Only null gives the plain
    // counter.
    val text = if (extra == null) {
        stringResource(R.string.cyt_step_counter, current, total)
    } else {
        stringResource(R.string.cyt_step_counter_extra, current, total, extra)
    }
    Overline(text = text, modifier = modifier)
}

/**
 * Tytuł ekranu: styl display lub headline, w semantyce oznaczony jako nagłówek.
 */
@Composable
fun ScreenTitle(
    text: String,
    modifier: Modifier = Modifier,
    size: TitleSize = TitleSize.HEADLINE,
    color: Color = CytTheme.colors.textPrimary,
) {
    // Every value other than DISPLAY, including any new one, gets the headline style.
    val style = when (size) {
        TitleSize.DISPLAY -> CytTheme.type.display
        else -> CytTheme.type.headline
    }
    Text(
        text = text,
        modifier = modifier.semantics { heading() },
        color = color,
        style = style,
    )
}

/** Tekst wprowadzający — bodyLarge, kolor textSecondary. */
@Composable
fun Lead(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        color = CytTheme.colors.textSecondary,
        style = CytTheme.type.bodyLarge,
    )
}

/** Wariant [Lead] dla [AnnotatedString]. */
@Composable
fun Lead(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        color = CytTheme.colors.textSecondary,
        style = CytTheme.type.bodyLarge,
    )
}

/**
 * Zwraca [text], w którym wszystkie wystąpienia fragmentów [emphasised] mają kolor textPrimary.
 * Puste fragmenty są pomijane.
 */
@Composable
fun rememberEmphasis(text: String, vararg emphasised: String): AnnotatedString {
    val accent = CytTheme.colors.textPrimary
    // The vararg array is turned into a list so the cache key compares its contents, not the array
    // instance. Keying on accent rebuilds the spans when the theme colour changes.
    return remember(text, emphasised.toList(), accent) {
        buildAnnotatedString {
            append(text)
            var from = 0
            for (word in emphasised) {
                // An empty fragment must be skipped, because indexOf("", from) returns from, so
                // the search would never advance and the loop would not end.
                if (word.isEmpty()) continue
                var start = text.indexOf(word, from)
                while (start >= 0) {
                    addStyle(SpanStyle(color = accent), start, start + word.length)
                    // The search resumes after the match, so matches of one fragment never
                    // overlap. For example, "aa" in "aaaa" is styled at 0..2 and 2..4, not at
                    // 1..3.
                    from = start + word.length
                    start = text.indexOf(word, from)
                }
                // Each fragment is searched from the start of the text again, so spans of
                // different fragments may overlap.
                from = 0
            }
        }
    }
}

/**
 * Otacza tekst znakami LRI…PDI, dzięki czemu jest on izolowanym ciągiem LTR.
 */
internal fun ltr(s: String): String = "$LRI$s$PDI"
/**
 * The isolate keeps the wrapped text's direction from affecting the surrounding text, and the
 * reverse. The result is two invisible characters longer than s.
 */
private val LRI = '\u2066' // LEFT-TO-RIGHT ISOLATE
private val PDI = '\u2069' // POP DIRECTIONAL ISOLATE

/**
 * Tekst wyświetlany zawsze od lewej do prawej, także w układzie RTL:
 * izolowany przez [ltr] i z `textDirection = Ltr`.
 */
@Composable
fun LtrText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = CytTheme.type.bodySmall,
    color: Color = CytTheme.colors.textTertiary,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // The isolate orders the characters inside the text. textDirection sets the paragraph's base
    // direction and alignment, so both are needed in an RTL layout.
    Text(
        text = ltr(text),
        modifier = modifier,
        color = color,
        overflow = overflow,
        maxLines = maxLines,
        style = style.copy(textDirection = TextDirection.Ltr),
    )
}

/**
 * Linia oddzielająca wiersze: pełna szerokość, wysokość 1dp, kolor outline.
 */
@Composable
fun ListDivider(modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(CytTheme.colors.outline),
    )
}

/** Kontener wyśrodkowujący zawartość. */
@Composable
fun CenteredBox(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
        content = { content() },
    )
}
