/*
 * Shared design components whose colors, type and shapes come from CytTheme tokens. A static
 * composition local carries the haptics setting and defaults to true when nothing provides it. A
 * remembered haptics object is tied to the hosting view. The text field and the card are
 * stateless: callers own the field's text, and the card's click behavior depends only on whether a
 * callback is passed.
 */
package tv.garverio.ui.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import tv.garverio.ui.design.theme.CytTheme

/** Whether haptics play (the app's Vibration setting); true unless provided. */
val LocalHaptics: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/** Remembers a [CytHaptics] for the current view, recreated when the view or [enabled] changes. */
@Composable
public fun rememberCytHaptics(enabled: Boolean = true): CytHaptics {
    val view = LocalView.current
    // Keying remember on both the view and enabled means toggling the setting or moving to another
    // host view builds a fresh CytHaptics, while recompositions with the same pair reuse the
    // existing instance.
    return remember(view, enabled) { CytHaptics(view, enabled) }
}

/** Token-driven outlined field; [error] takes precedence over [supporting] as supporting text. */
@Composable
public fun CytTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    error: String? = null,
    supporting: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    val c = CytTheme.colors
    // Supporting text works like this: with error "Required" and supporting "Hint", the field
    // shows "Required" in the danger color. With both null, the slot lambda is null and no
    // supporting row is shown. isError checks only for null, so an empty error string still
    // switches the field to error colors. The container uses surface1 in every state, so only the
    // border, label and supporting text change on error. fillMaxWidth is chained after the
    // caller's modifier, so the field always takes the full available width.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = singleLine,
        textStyle = CytTheme.type.bodyLarge,
        label = { Text(label) },
        supportingText = (error ?: supporting)?.let { { Text(it) } },
        isError = error != null,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = CytTheme.shapes.small,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = c.textPrimary,
            unfocusedTextColor = c.textPrimary,
            focusedContainerColor = c.surface1,
            unfocusedContainerColor = c.surface1,
            errorContainerColor = c.surface1,
            cursorColor = c.accent,
            focusedBorderColor = c.accent,
            unfocusedBorderColor = c.outlineStrong,
            errorBorderColor = c.danger,
            focusedLabelColor = c.accent,
            unfocusedLabelColor = c.textSecondary,
            errorLabelColor = c.danger,
            focusedSupportingTextColor = c.textTertiary,
            unfocusedSupportingTextColor = c.textTertiary,
            errorSupportingTextColor = c.danger,
        ),
    )
}

/**
 * A card showing a [thumbnail], an entity [name], a secondary [statusLine] and an optional
 * trailing chip with [level]. Clickable only when [onClick] is set.
 */
@Composable
public fun TvCard(
    name: String,
    statusLine: String,
    thumbnail: ImageBitmap?,
    thumbnailDescription: String,
    modifier: Modifier = Modifier,
    level: String? = null,
    onClick: (() -> Unit)? = null,
) {
    val c = CytTheme.colors
    val cardShape = CytTheme.shapes.medium
    // Modifier order matters here. clip comes before background so the fill follows the medium
    // shape, and the border reuses that shape. clickable sits before padding, so the padded area
    // is part of the touch target. When onClick is null, the empty Modifier adds no click handling
    // and no button role.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(c.surface2)
            .border(1.dp, c.rim, cardShape)
            .then(onClick?.let { Modifier.clickable(role = Role.Button, onClick = it) } ?: Modifier)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TvThumbnail(bitmap = thumbnail, contentDescription = thumbnailDescription)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight(1f) gives the name and status column all the width left over, which keeps the
            // chip pushed to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(name, style = CytTheme.type.titleMedium, color = c.textPrimary)
                Text(statusLine, style = CytTheme.type.bodyMedium, color = c.textSecondary)
            }
            // With a null level, no chip is composed and the text column fills the row.
            level?.let { InfoChip(it) }
        }
    }
}
