package tv.garverio.feature.manage

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.garverio.core.flows.ManageIntent
import tv.garverio.core.flows.ManageState
import tv.garverio.core.flows.TvCard
import tv.garverio.ui.design.component.CytIconButton
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.TvStatusChip
import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.Glow

/**
 * Uses the device's default time zone, and builds a new formatter on each call so no formatter
 * state is shared between calls. In an English locale, "d MMM" gives "5 Mar".
 */
fun shortDate(ms: Long, locale: Locale): String =
    SimpleDateFormat("d MMM", locale).format(Date(ms))

/**
 * HH is the 24-hour clock, so an English locale gives "5 Mar, 14:07".
 */
fun shortDateTime(ms: Long, locale: Locale): String =
    SimpleDateFormat("d MMM, HH:mm", locale).format(Date(ms))

private val titleTop = Modifier.padding(top = 20.dp)

@Composable
fun ManageScreen(
    state: ManageState,
    onIntent: (ManageIntent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Copied into a local so the null check smart-casts. When it is null, no status chip is shown.
    val tv: TvCard? = state.current
    // Takes the first preferred locale from the current configuration, so dates follow the locale
    // the UI resolves to.
    val locale = LocalConfiguration.current.locales[0]

    // The settings click lambda is remembered per onIntent, so it is only rebuilt when onIntent
    // changes.
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = {
            CytTopBar(
                title = {
                    if (tv != null) TvStatusChip(label = tv.name, status = toTvStatus(tv.chip))
                },
                trailing = {
                    CytIconButton(
                        CytIcons.Settings,
                        contentDescription = stringResource(R.string.manage_settings_cd),
                        onClick = remember(onIntent) { { onIntent(ManageIntent.AppSettings) } },
                    )
                }
            )
        },
    ) {

    }
}
