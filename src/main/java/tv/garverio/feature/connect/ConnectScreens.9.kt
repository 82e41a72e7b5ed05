/*
 * Compose content for the connection-setup sheets: a static pairing-steps panel and an
 * address-entry sheet. The address sheet keeps the typed text in saveable state, filters each
 * edit, and hands the result to SetupActions as a SetupIntent.EnterAddress when the user taps
 * connect. The error flag and all callbacks come from the caller, so AddressContent itself holds
 * no state.
 */
package tv.garverio.feature.connect

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupIntent
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.CytTextField
import tv.garverio.ui.design.component.MonospaceBlock
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.SheetHeader

@Composable
fun PairingStepsContent() {
    SheetHeader(title = stringResource(R.string.pairing_steps_title))
    Body(stringResource(R.string.pairing_steps_intro), Modifier.padding(top = 12.dp))
    // The three command strings are shown in this fixed order as separate lines of one monospace
    // block.
    MonospaceBlock(
        listOf(
            stringResource(R.string.pairing_steps_cmd_pair),
            stringResource(R.string.pairing_steps_cmd_connect),
            stringResource(R.string.pairing_steps_cmd_tcpip),
        ),
        Modifier.padding(top = 16.dp),
    )
    Body(stringResource(R.string.pairing_steps_note), Modifier.padding(top = 16.dp))
}

// ---- IP address ----

@Composable
fun AddressSheet(error: Boolean, actions: SetupActions) {
    // Saveable state keeps the typed text across recreation, and it starts empty, so connect
    // starts disabled.
    var addr by rememberSaveable { mutableStateOf("") }
    // Dismissing calls back() instead of sending an intent, so nothing typed is submitted.
    CytBottomSheet(onDismiss = { actions.back() }) {
        AddressContent(
            text = addr,
            // Keep only digits and dots, at most the length of a dotted IPv4 address
            onText = { addr = it.filter { c -> c.isDigit() || c == '.' }.take(15) },
            error = error,
            onConnect = { actions.intent(SetupIntent.EnterAddress(addr)) },
        )
    }
}

@Composable
fun AddressContent(text: String, onText: (String) -> Unit, error: Boolean, onConnect: () -> Unit) {
    SheetHeader(title = stringResource(R.string.address_title), body = stringResource(R.string.address_body))
    CytTextField(
        value = text,
        onValueChange = onText,
        label = stringResource(R.string.address_field_label),
        modifier = Modifier.padding(top = 16.dp),
        error = if (error) stringResource(R.string.address_error) else null,
        keyboardType = KeyboardType.Decimal,
    )
    PrimaryButton(
        stringResource(R.string.address_connect),
        onConnect,
        Modifier.padding(top = 16.dp),
        enabled = text.count { it == '.' } == 3,
    )
}
