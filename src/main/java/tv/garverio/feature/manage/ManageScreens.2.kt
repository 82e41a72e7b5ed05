package tv.garverio.feature.manage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import tv.garverio.core.flows.ManageIntent
import tv.garverio.core.flows.ManageSection
import tv.garverio.core.flows.ManageState
import tv.garverio.core.flows.TvCard
import tv.garverio.core.model.Level
import tv.garverio.ui.design.component.Banner
import tv.garverio.ui.design.component.BannerTone
import tv.garverio.ui.design.component.LinkRow
import tv.garverio.ui.design.component.ListDivider
import tv.garverio.ui.design.component.ListGroup
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.core.flows.TvCard
import tv.garverio.ui.design.icon.CytIcons

private val titleTop = Modifier

/**
 * Content of the manage screen: the offline banner, the current TV card with its
 * action rows, and the list of other TVs with the add-TV link.
 */
@Composable
private fun ColumnScope.ManageScreen(
    state: ManageState,
    onIntent: (ManageIntent) -> Unit,
    tv: TvCard?,
    locale: Locale,
) {
    ScreenTitle(stringResource(R.string.manage_title), titleTop)

    // The reconnecting line sits inside this block, so it shows only while offline.
    if (state.offline) {
        Banner(
            stringResource(R.string.manage_offline_banner),
            tone = BannerTone.NEUTRAL,
            modifier = Modifier.padding(top = 16.dp),
            icon = CytIcons.wifiOff,
            actionLabel = if (state.reconnecting) null else stringResource(R.string.manage_reconnect),
            onAction = { onIntent(ManageIntent.Reconnect) },
        )
        if (state.reconnecting) {
            LiveLine(stringResource(R.string.manage_reconnecting))
        }
    }

    // With no current TV, the card and its action rows are skipped. The other-TV list and the add
    // link still render.
    if (tv != null) {
        val room = tv.room
        val stateWord = stringResource(
            if (tv.clean) R.string.manage_state_clean else R.string.manage_state_original
        )
        val checked = msg(R.string.manage_checked, "date" to shortDate(tv.checkedAtMs, locale))
        // A null room selects the title string that has no room placeholder.
        val titleText = if (room != null) {
            msg(R.string.manage_tv_title, "tv" to tv.name, "room" to room)
        } else {
            msg(R.string.manage_tv_title_noroom, "tv" to tv.name)
        }
        TvCard(
            title = titleText,
            subtitle = "$stateWord. $checked.",
            thumbnail = tv.thumbnail.rememberPng(),
            thumbnailDescription = msg(R.string.manage_thumbnail_cd, "tv" to tv.name),
            modifier = Modifier.padding(top = 20.dp),
            badge = stringResource(
                if (tv.level == Level.CUSTOM) R.string.manage_level_custom else R.string.manage_level_simple
            ),
            onRefresh = { onIntent(ManageIntent.RefreshThumbnail) },
        )
        // Offered only for a TV that is not clean.
        if (!tv.clean) {
            PrimaryButton(
                stringResource(R.string.manage_clean_again),
                onClick = { onIntent(ManageIntent.CleanAgain) },
                modifier = Modifier.padding(top = 16.dp),
                compact = false,
            )
        }
        if (tv.helpAddTv) {
            Banner(
                stringResource(R.string.manage_help_add_tv_banner),
                tone = BannerTone.INFO,
                modifier = Modifier.padding(top = 16.dp),
                actionLabel = stringResource(R.string.manage_help_add_tv),
                onAction = { onIntent(ManageIntent.HelpAddTv) },
            )
        }
        ListGroup(modifier = Modifier.padding(top = 16.dp)) {
            ListRow(
                label = stringResource(R.string.manage_row_home),
                subLabel = if (tv.ownHome) {
                    stringResource(R.string.manage_row_home_own)
                } else {
                    // Dock names are comma-joined, so ["A", "B"] gives "A, B". An empty list
                    // yields null, which leaves the row without a sub-label.
                    tv.dockNames.joinToString(", ").ifEmpty { null }
                },
                onClick = { onIntent(ManageIntent.Open(ManageSection.HOME_SCREEN)) },
            )
            ListDivider()
            // The modules row and its trailing divider appear together, so hiding them never
            // leaves two dividers in a row.
            if (state.addOns) {
                ListRow(
                    stringResource(R.string.manage_row_cards),
                    onClick = { onIntent(ManageIntent.Open(ManageSection.MODULES)) },
                )
                ListDivider()
            }
            ListRow(
                label = msg(R.string.manage_row_switched_off, "count" to tv.switchedOff),
                subLabel = stringResource(R.string.manage_row_switched_off_sub),
                onClick = { onIntent(ManageIntent.Open(ManageSection.SWITCHED_OFF)) },
            )
            ListDivider()
            ListRow(
                label = stringResource(R.string.manage_row_leftovers),
                subLabel = stringResource(R.string.manage_row_leftovers_sub),
                onClick = { onIntent(ManageIntent.Open(ManageSection.LEFTOVERS)) },
            )
            ListDivider()
            ListRow(
                label = stringResource(R.string.manage_row_restore),
                subLabel = stringResource(R.string.manage_row_restore_sub),
                onClick = { onIntent(ManageIntent.Open(ManageSection.RESTORE_POINT)) },
            )
            ListDivider()
            ListRow(
                stringResource(R.string.manage_row_tvsettings),
                onClick = { onIntent(ManageIntent.Open(ManageSection.TV_SETTINGS)) },
            )
        }
    }

    // The current TV is already shown in the card above, so it is dropped from this list. With no
    // current TV, each card's id is compared against null.
    val others = state.cards.filter { it.id != tv?.id }
    ListGroup(modifier = Modifier.padding(top = 12.dp, bottom = 16.dp)) {
        others.forEach { other ->
            ListRow(
                label = other.name,
                subLabel = other.room,
                onClick = {
                    when {
                        // An uncleaned card always routes to clean-again first. The level only
                        // decides the target section once the card is clean.
                        !other.clean -> onIntent(ManageIntent.CleanAgain)
                        // The action follows the card's own level: a CUSTOM-level
                        // TV offers Edit cards, a SIMPLE one offers Turn something off.
                        other.level == Level.CUSTOM ->
                            onIntent(ManageIntent.OpenOtherTv(other.id, ManageSection.MODULES))
                        else ->
                            onIntent(
                                ManageIntent.OpenOtherTv(
                                    other.id,
                                    ManageSection.REVEALS,
                                )
                            )
                    }
                },
            )
            // A divider follows every row, including the last, which separates it from the add-TV
            // link.
            ListDivider()
        }
        LinkRow(
            stringResource(R.string.manage_add_tv),
            onClick = { onIntent(ManageIntent.SetUpAnother) },
            external = false,
            height = 56.dp,
        )
    }
}
