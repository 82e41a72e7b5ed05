/*
 * Composable pieces of a TV connection setup flow: a page-driven menu illustration, a brand
 * picker, per-family instruction lists, and a screen that asks the user to allow a debugging
 * connection. StepsIndicatorContent reads its page from a shared MutableIntState, so whoever
 * writes that int decides which art is shown. AllowContent renders from SetupState.OpenDoor and
 * SetupExtras and derives a fingerprint tail. That tail feeds both the accessibility text and the
 * code card. BrandChips reports a pick through a callback that receives a fixed key, not the
 * localized label.
 */
package tv.garverio.feature.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupState
import tv.garverio.core.flows.fingerprintTail
import tv.garverio.ui.design.component.AdbAllowMirror
import tv.garverio.ui.design.component.CodeMatchCard
import tv.garverio.ui.design.component.GlassChip
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.Overline
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.TvMenuArt
import tv.garverio.ui.design.component.rememberEmphasis

@Composable
private fun StepsIndicatorContent(pageDelegate: MutableIntState) {
    // Reading intValue during composition subscribes this function to the state, so a write
    // elsewhere recomposes it. Page 0 shows index 3 focused on row 7. Every other value, including
    // negatives, shows index 1 with the coach pulse.
    val page = pageDelegate.intValue
    when (page) {
        0 ->
            TvMenuArt(
                index = 3,
                modifier = Modifier.width(240.dp),
                focusRow = 7,
            )

        // This branch matches the else branch, so page 1 and, say, page 5 render the same art.
        1 ->
            TvMenuArt(
                index = 1,
                modifier = Modifier.width(240.dp),
                coachPulse = true,
            )

        else ->
            TvMenuArt(
                index = 1,
                modifier = Modifier.width(240.dp),
                coachPulse = true,
            )
    }
}

@Composable
private fun BrandChips(onPick: (String) -> Unit) {
    Overline(
        text = stringResource(R.string.door_brand_prompt),
        modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 8.dp),
    )
    // onPick always receives the left-hand key, such as "TCL", while the chip text comes from
    // resources, so translations never change what the caller gets. List order is chip order.
    val brands =
        listOf(
            "Xiaomi" to R.string.door_brand_xiaomi,
            "TCL" to R.string.door_brand_tcl,
            "Sony" to R.string.door_brand_sony,
            "Hisense" to R.string.door_brand_hisense,
            "Philips" to R.string.door_brand_philips,
            "Google" to R.string.door_brand_google,
            "Amazon" to R.string.door_brand_amazon,
            "Other" to R.string.door_brand_other,
        )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((key, res) in brands) GlassChip(label = stringResource(res), onClick = { onPick(key) })
    }
}

/**
 * The family string is matched exactly and case-sensitively: "TCL" or an empty string fall to the
 * unknown steps. Every branch returns three strings. The function is composable because
 * stringResource only works inside composition.
 */
@Composable
private fun familySteps(family: String): List<String> =
    when (family) {
        "tcl" ->
            listOf(
                stringResource(R.string.family_tcl_step1),
                stringResource(R.string.family_tcl_step2),
                stringResource(R.string.family_tcl_step3),
            )

        "atv" ->
            listOf(
                stringResource(R.string.family_atv_step1),
                stringResource(R.string.family_atv_step2),
                stringResource(R.string.family_atv_step3),
            )

        "gtv" ->
            listOf(
                stringResource(R.string.family_gtv_step1),
                stringResource(R.string.family_gtv_step2),
                stringResource(R.string.family_gtv_step3),
            )

        "fire" ->
            listOf(
                stringResource(R.string.family_fire_step1),
                stringResource(R.string.family_fire_step2),
                stringResource(R.string.family_fire_step3),
            )

        else ->
            listOf(
                stringResource(R.string.family_unknown_step1),
                stringResource(R.string.family_unknown_step2),
                stringResource(R.string.family_unknown_step3),
            )
    }

@Composable
private fun AllowContent(state: SetupState.OpenDoor, extras: SetupExtras) {
    // A null fingerprint becomes an empty string, which is passed both to fingerprintTail and to
    // the mirror art.
    val fingerprint = state.fingerprint.orEmpty()
    val tail = fingerprintTail(fingerprint)
    ScreenTitle(
        text = stringResource(R.string.allow_title),
        modifier = Modifier.padding(top = 8.dp),
    )
    Lead(
        text = rememberEmphasis(
            full = stringResource(R.string.allow_body),
            needles = arrayOf(
                stringResource(R.string.allow_body_emphasis_always),
                stringResource(R.string.allow_body_emphasis_ok),
            ),
        ),
        modifier = Modifier.padding(top = 12.dp),
    )
    AdbAllowMirror(
        fingerprint = fingerprint,
        modifier = Modifier.padding(top = 24.dp),
        contentDescription =
            msg(
                R.string.allow_art_cd,
                "tail" to tail,
            ),
    )
    // The card is skipped when the tail is empty, so the user never sees a blank code to compare.
    if (tail.isNotEmpty()) {
        CodeMatchCard(
            value = tail,
            label = stringResource(R.string.allow_code_label),
            caption = stringResource(R.string.allow_code_caption),
            modifier = Modifier.padding(top = 24.dp),
        )
    }
    // After 45 seconds, or once the prompt was denied, switch to the "still waiting" text.
    StatusLine(
        message =
            stringResource(
                when {
                    // With waitedMs at 44_999 and no denial, the plain waiting text shows. At
                    // 45_000, or with allowDenied true at any time, the text switches to still
                    // waiting.
                    state.waitedMs >= 45_000L || extras.allowDenied
                    -> R.string.allow_still_waiting
                    else -> R.string.allow_waiting
                },
            ),
        modifier = Modifier.padding(top = 20.dp, start = 4.dp),
    )
}
