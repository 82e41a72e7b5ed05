package tv.garverio.feature.manage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import tv.garverio.core.flows.TvSettingsIntent
import tv.garverio.core.flows.TvSettingsState
import tv.garverio.core.model.Level
import tv.garverio.ui.design.component.ChoiceList
import tv.garverio.ui.design.component.ChoiceOption
import tv.garverio.ui.design.component.CytTextField
import tv.garverio.ui.design.component.ListGroup
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.SecondaryButton

@Composable
private fun ColumnScope.TvSettingsScreenContent(
    onOpenOnTv: (() -> Unit)?,
    state: TvSettingsState,
    onIntent: (TvSettingsIntent) -> Unit,
    nameState: MutableState<String>,
    roomState: MutableState<String>,
    locale: Locale?,
) {
    // Edits are written to the caller's MutableState, so the caller owns the draft values.
    var tvSettingsName by nameState
    var tvSettingsRoom by roomState

    ScreenTitle(stringResource(R.string.tvsettings_title), modifier = titleTop)
    // The open-on-TV button appears only when a callback is supplied.
    if (onOpenOnTv != null) {
        SecondaryButton(
            stringResource(R.string.tvsettings_open_on_tv),
            onOpenOnTv,
            modifier = Modifier.padding(top = 12.dp, bottom = 20.dp),
        )
    }

    SectionLabel(stringResource(R.string.tvsettings_name_room))
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Name and room are capped at 40 characters.
        CytTextField(
            value = tvSettingsName,
            onValueChange = { tvSettingsName = it.take(40) },
            label = stringResource(R.string.tvsettings_name_label),
        )
        CytTextField(
            value = tvSettingsRoom,
            onValueChange = { tvSettingsRoom = it.take(40) },
            label = stringResource(R.string.tvsettings_room_label),
        )
    }
    // A null room in state counts as empty, so an empty room field against a null room is not an
    // edit; any other difference in name or room shows the Done button.
    val renameDirty =
        tvSettingsName != state.name || tvSettingsRoom != (state.room ?: "")
    if (renameDirty) {
        // Rename is sent with the local name and room; a blank or whitespace-only name disables
        // it.
        SecondaryButton(
            text = stringResource(R.string.action_done),
            onClick = { onIntent(TvSettingsIntent.Rename(tvSettingsName, tvSettingsRoom)) },
            modifier = Modifier.padding(top = 12.dp),
            enabled = tvSettingsName.isNotBlank(),
        )
    }

    SectionLabel(stringResource(R.string.tvsettings_level_label))
    val levelOptions = listOf(
        ChoiceOption(
            key = "SIMPLE",
            label = stringResource(R.string.tvsettings_level_simple),
            note = stringResource(R.string.manage_level_simple_note),
        ),
        ChoiceOption(
            key = "CUSTOM",
            label = stringResource(R.string.tvsettings_level_custom),
            note = stringResource(R.string.manage_level_custom_note),
        ),
    )
    // Option keys must equal Level constant names, because Level.valueOf maps the selected key
    // back and throws on any other string.
    ChoiceList(
        options = levelOptions,
        selectedKey = state.level.name,
        onSelect = { onIntent(TvSettingsIntent.SetLevel(Level.valueOf(it.key))) },
    )
    Body(
        stringResource(R.string.tvsettings_level_note),
        modifier = Modifier.padding(start = 4.dp, top = 10.dp, end = 4.dp),
    )

    ListGroup(modifier = Modifier.padding(top = 20.dp)) {
        ListRow(
            title = stringResource(R.string.tvsettings_address),
            trailing = state.address,
            meta = state.lastSeenAtMs?.let {
                // Requires a non-null locale whenever lastSeenAtMs is set; without a timestamp the
                // row shows no meta line.
                msg(R.string.tvsettings_last_seen, "date" to shortDateTime(it, locale!!))
            },
        )
    }

    // Disabled while state.forgetting is true, so a second AskForget cannot be sent before the
    // first finishes.
    SecondaryButton(
        stringResource(R.string.tvsettings_forget),
        { onIntent(TvSettingsIntent.AskForget) },
        enabled = !state.forgetting,
        modifier = Modifier.padding(top = 24.dp),
    )
    Body(
        stringResource(R.string.tvsettings_forget_explain),
        modifier = Modifier.padding(start = 4.dp, top = 10.dp, end = 4.dp, bottom = 24.dp),
    )
}
