/*
 * Renders the welcome step of the setup flow from a SetupState.Welcome: a chip reporting
 * discovered TVs, a branded hero column and two footer buttons. The start button sends
 * SetupIntent.Start through actions, while the returning-user button only calls the caller's
 * onReturning callback. Spacing and illustration width shrink when the usable height, meaning the
 * window height minus the safe-drawing insets, is below 1150 dp.
 */
package tv.garverio.feature.connect

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.garverio.core.discovery.FoundTv
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.ui.design.component.ActionColumn
import tv.garverio.ui.design.component.DiscoveryChip
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.Overline
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.component.TitleSize
import tv.garverio.ui.design.component.WelcomeIllustration
import tv.garverio.ui.design.theme.Glow

/**
 * Holds no state of its own: the chip, layout and card all derive from state, extras and actions
 * on each recomposition.
 */
@Composable
fun WelcomeScreen(
    state: SetupState.Welcome,
    extras: SetupExtras,
    actions: SetupActions,
    onReturning: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val found = state.found
    // Case order matters: any found TV beats the looking flag, so one TV found mid-scan still
    // shows that TV's name; only with an empty list does the chip say it is scanning or has found
    // nothing yet.
    val chipText = when {
        found.size >= 2 -> msg(R.string.welcome_found_many, "count" to found.size)
        // The name comes from displayName, which falls back from friendlyName to model to host.
        found.size == 1 -> msg(R.string.welcome_found_one_noroom, "name" to displayName(found[0]))
        state.looking -> stringResource(R.string.welcome_looking)
        else -> stringResource(R.string.welcome_none_yet)
    }
    BoxWithConstraints(modifier.fillMaxSize()) {
        // El welcome se compacta según el alto útil, no según la orientación.
        val density = LocalDensity.current
        val insets = WindowInsets.safeDrawing
        // Inset sizes are in pixels, so top and bottom are summed before a single conversion to
        // dp.
        val vertical = insets.getTop(density) + insets.getBottom(density)
        // Example: maxHeight 1300 dp with 100 dp of insets leaves 1200 dp, not compact; 1200 dp
        // with the same insets leaves 1100 dp, compact.
        val compact = (maxHeight - with(density) { vertical.toDp() }) < WELCOME_COMPACT_BELOW
        ScreenScaffold(
            glow = Glow.Brand,
            footer = {
                DiscoveryChip(
                    text = chipText,
                    found = found.isNotEmpty(),
                    modifier = Modifier.padding(bottom = 14.dp),
                )
                ActionColumn {
                    // Keying remember on actions keeps the same click lambda across recompositions
                    // until a different actions instance arrives.
                    PrimaryButton(
                        text = stringResource(R.string.welcome_start),
                        onClick = remember(actions) { { actions.intent(SetupIntent.Start) } },
                    )
                    TertiaryButton(
                        text = stringResource(R.string.welcome_returning),
                        onClick = onReturning,
                    )
                }
            },
        ) {
            Overline(
                text = stringResource(R.string.welcome_overline),
                modifier = Modifier.padding(top = if (compact) 12.dp else 28.dp),
            )
            WelcomeIllustration(
                modifier = Modifier
                    .padding(top = if (compact) 16.dp else 32.dp)
                    .align(Alignment.CenterHorizontally)
                    .widthIn(max = if (compact) 248.dp else 300.dp),
                contentDescription = stringResource(R.string.welcome_hero_cd),
            )
            ScreenTitle(
                text = stringResource(R.string.welcome_title),
                modifier = Modifier.padding(top = if (compact) 20.dp else 40.dp),
                size = TitleSize.DISPLAY,
            )
            Lead(
                text = stringResource(R.string.welcome_body),
                modifier = Modifier.padding(top = 12.dp),
            )
            // Receives extras and actions directly and sits last in the body column, below the
            // lead text.
            InlineCard(extras, actions)
        }
    }
}

/**
 * Nombre visible de la TV: el nombre amigable, si no el modelo, si no el host.
 */
@Composable
fun displayName(tv: FoundTv): String =
    tv.friendlyName ?: tv.model ?: tv.host

/**
 * Alto útil bajo el que el welcome se compacta.
 */
private val WELCOME_COMPACT_BELOW: Dp = 1150.dp
