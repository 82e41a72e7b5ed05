package tv.garverio.ui.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import tv.garverio.ui.design.R
import tv.garverio.ui.design.theme.CytTheme

/**
 * MonospaceBlock — monospace tartalomblokk kijelölhető szöveggel.
 *
 *  - Column + monospace tartalom + opcionális alsó Copy TertiaryButton.
 *  - SelectionContainer → a tartalom kijelölhető.
 *  - Mono stílus: CytTheme.type.mono + textPrimary, mindig LTR irányban.
 *  - [wrap] flag: true esetén a sorok egyetlen tördelt szövegként jelennek meg,
 *    különben soronként, tördelés nélkül, vízszintes scrollal.
 *
 * Háttér és keret: CytTheme.shapes.small + colors.surface1 + colors.outline.
 */

@Composable
fun MonospaceBlock(
    lines: List<String>,
    modifier: Modifier = Modifier,
    copyLabel: String? = null,
    onCopy: (() -> Unit)? = null,
    wrap: Boolean = false,
) {
    val colors = CytTheme.colors
    val shape = CytTheme.shapes.small
    val mono = CytTheme.type.mono

    // A monospace tartalom mindig balról jobbra fut.
    val ltrStyle = mono.copy(textDirection = TextDirection.Ltr)

    // fillMaxWidth is chained after the caller's modifier, so the block always requests the full
    // available width.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Tartalom: LTR irányban, kijelölhető blokkban.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // The copy button sits outside the LTR provider, so in a right-to-left locale it
            // aligns to the right while the block stays left-aligned. Background and border are on
            // the selection container, so both display modes share one frame.
            SelectionContainer(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color = colors.surface1, shape = shape)
                    .border(width = 1.dp, color = colors.outline, shape = shape),
            ) {
                // Joining with "\n" keeps the line breaks as one selectable Text. An empty list
                // yields an empty string.
                if (wrap) {
                    // SOFT WRAP: a hosszú sorok a szélre törnek, nincs vízszintes scroll.
                    Text(
                        text = lines.joinToString("\n"),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        color = colors.textPrimary,
                        softWrap = true,
                        style = ltrStyle,
                    )
                } else {
                    // HORIZONTAL SCROLL: a sorok nem törnek, vízszintesen görgethetők.
                    Column(
                        modifier = Modifier
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                    ) {
                        // Each line is its own non-wrapping Text. The column grows to the longest
                        // line, and all lines scroll together. An empty list leaves only the
                        // padded, framed box.
                        lines.forEach { line ->
                            Text(
                                text = line,
                                color = colors.textPrimary,
                                softWrap = false,
                                style = ltrStyle,
                            )
                        }
                    }
                }
            }
        }
        // Alsó Copy action — tertiary gomb; felirat hiányában cyt_copy_as_commands.
        if (onCopy != null) {
            // The button appears only when onCopy is non-null. A copyLabel without onCopy is
            // ignored.
            TertiaryButton(
                text = copyLabel ?: stringResource(R.string.cyt_copy_as_commands),
                onClick = onCopy,
                modifier = Modifier.align(Alignment.Start),
            )
        }
    }
}
