/*
 * Shows the settings screen for a paired TV from a TvSettingsState and turns user actions into
 * TvSettingsIntent values sent through onIntent. The name and room edits are held in local
 * saveable state that starts from the incoming state, and they are sent only when Save is pressed.
 * Forgetting the device takes two steps: the first button sends RequestForget, and a confirmation
 * sheet, shown only while state.confirmingForget is true, sends ConfirmForget or CancelForget.
 */
package tv.garverio.feature.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char
import tv.garverio.core.flows.TvSettingsIntent
import tv.garverio.core.flows.TvSettingsState
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.CytButton
import tv.garverio.ui.design.component.CytButtonVariant
import tv.garverio.ui.design.component.CytTextField
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.StatRow
import tv.garverio.ui.design.theme.Glow
import tv.garverio.ui.design.theme.LocalCytColors
import tv.garverio.ui.design.theme.LocalCytTypography

@Composable
public fun TvSettingsScreen(
  state: TvSettingsState,
  onIntent: (TvSettingsIntent) -> Unit,
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
  onOpenOnTv: (() -> Unit)? = null,
) {
  val configuration = LocalConfiguration.current
  // The first locale in the configuration's locale list is the one used to format the added date
  // below.
  val locale = (configuration.getLocales()).get(0)
  // Keyed on state.name, so a new incoming name replaces any unsaved local edit. Otherwise the
  // edit survives recomposition and configuration changes.
  val name = rememberSaveable(state.name) { mutableStateOf<String>(state.name) }
  // A null room becomes an empty string, so Save sends "" when the device has no room and the room
  // field is hidden.
  val room = rememberSaveable(state.room) { mutableStateOf<String>(state.room ?: "") }
  ScreenScaffold(
    glow = Glow.Tv,
    modifier = modifier,
    topBar = { CytTopBar(onBack = onBack) },
  ) {
    // Three outcomes: a device with a room gets the stats row; a device without a room gets the TV
    // hint card, but only if onOpenOnTv was given; otherwise neither appears.
    if (state.room != null) {
      // addedAt is read as epoch milliseconds, and the pattern gives an unpadded day, a space and
      // a short English month, such as "5 Mar". A battery value of 87 shows as "87%".
      StatRow(
        items = listOf(
          locale.formatDate(Instant.fromEpochMilliseconds(state.addedAt) to LocalDate.Format { dayOfMonth(Padding.NONE); char(' '); monthName(MonthNames.ENGLISH_ABBREVIATED) }) to "ADDED",
          state.batteryPercent.toString()
            .plus("%") to "BATTERY",
        ),
      )
    } else if (onOpenOnTv != null) {
      val c = LocalCytColors.current
      val t = LocalCytTypography.current
      Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(c.cyan.copy(alpha = 0.14f)).border(
            1.dp,
            c.cyan.copy(alpha = 0.5f),
            RoundedCornerShape(10.dp),
          ).padding(12.dp),
      ) {
        Text(
          text = "Running on a TV?",
          color = c.cyan,
          style = t.heading,
        )
        Text(
          text = "Put this screen on the CytSTV service so the phone can find it without an address.",
          color = c.fgDim,
          style = t.caption,
        )
        CytButton(
          label = "Open on this TV",
          onClick = onOpenOnTv,
          full = true,
          variant = CytButtonVariant.Cyan,
        )
      }
    }
    CytTextField(
      label = "NAME",
      value = name.value,
      onValueChange = { name.value = it },
    )
    // The room field follows the same null check as the stats row, so it appears only for devices
    // that have a room.
    if (state.room != null) {
      CytTextField(
        label = "ROOM",
        value = room.value,
        onValueChange = { room.value = it },
      )
    }
    // Sends the current local edits rather than the values in state, so unsaved typing is
    // included.
    CytButton(
      label = "Save",
      onClick = { onIntent(TvSettingsIntent.Save(name.value, room.value)) },
      modifier = Modifier.fillMaxWidth(),
    )
    CytButton(
      label = "Forget device",
      onClick = { onIntent(TvSettingsIntent.RequestForget) },
      variant = CytButtonVariant.Danger,
      modifier = Modifier.fillMaxWidth(),
    )
  }
  // The sheet is drawn outside the scaffold, and dismissing it sends the same CancelForget as the
  // Cancel button.
  if (state.confirmingForget) {
    CytBottomSheet(
      onDismiss = { onIntent(TvSettingsIntent.CancelForget) },
    ) {
      // The title uses the name from state, not the unsaved edit in the name field.
      Text(
        text = "Forget ".plus(state.name),
        color = LocalCytColors.current.fg,
        style = LocalCytTypography.current.subheading,
      )
      Text(
        text = "Remove it from the switch. You can pair it again later from the same add flow.",
        color = LocalCytColors.current.fgDim,
        style = LocalCytTypography.current.body,
      )
      CytButton(
        label = "Forget device",
        onClick = { onIntent(TvSettingsIntent.ConfirmForget) },
        variant = CytButtonVariant.Danger,
        modifier = Modifier.fillMaxWidth(),
      )
      CytButton(
        label = "Cancel",
        onClick = { onIntent(TvSettingsIntent.CancelForget) },
        variant = CytButtonVariant.Secondary,
        modifier = Modifier.fillMaxWidth(),
      )
    }
  }
}
