/*
 * Renders the OpenDoor setup stage: a title and lead, an optional banner, an optional brand
 * picker, a three-page step card with pager dots, and a status line. The page shown is local
 * state, seeded from and resynced to the flow's reported step. The Next and "still waiting"
 * buttons also change it. A brand chip pick goes back to the flow as a ChangeFamily intent, while
 * the model button only calls onBrands.
 */
package tv.garverio.feature.connect

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.DoorPhase
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.ui.design.component.BannerTone
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.StepCard
import tv.garverio.ui.design.component.PagerDots
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.component.Banner

@Composable
private fun StepsContent(
    state: SetupState.OpenDoor,
    actions: SetupActions,
    name: String?,
    brandsOpen: Boolean,
    onBrands: () -> Unit,
) {
    ScreenTitle(stringResource(R.string.door_title), Modifier.padding(top = 8.dp))
    Lead(stringResource(R.string.door_body), Modifier.padding(top = 12.dp))
    state.banner?.let {
        Banner(it, BannerTone.INFO, Modifier.padding(top = 16.dp))
    }
    // The extra note appears only for the exact family string "unknown".
    if (state.family == "unknown") Body(
        stringResource(R.string.door_unknown_note),
        Modifier.padding(top = 12.dp)
    )

    if (brandsOpen) BrandChips(onPick = { actions.intent(SetupIntent.ChangeFamily(it)) })
    val steps = familySteps(state.family)
    // The page is clamped to 0..2 to match the three pager dots, so a reported step of 5 shows the
    // third page. rememberSaveable keeps a page the user moved to across recreation until
    // state.step next changes.
    var page by rememberSaveable { mutableIntStateOf(state.step.coerceIn(0, 2)) }
    // Follow the step reported by the flow whenever it changes.
    LaunchedEffect(state.step) { page = state.step.coerceIn(0, 2) }
    // Shield devices get an extra hint on the second step.
    val shield = state.family == "atv" &&
            listOfNotNull(state.tv.model, state.tv.friendlyName).any {
                // Lowercasing lets any casing of "shield" in the model or friendly name match, and
                // null names are dropped first.
                it.lowercase().contains("shield") }
    val note = stringResource(R.string.door_menu_names_vary)
    // The Shield hint is appended only while the second page (index 1) is shown, and the card's
    // heading shows the one-based page number.
    StepCard(
        msg(R.string.door_step_cd, "current" to page + 1, "total" to 3),
        if (shield && page == 1) steps[page] + " " +
                stringResource(R.string.family_atv_extra_shield)
        else steps[page],
        modifier = Modifier.padding(top = 20.dp),
        content = {
            ScreenTitle("${page + 1}", Modifier)
        }
    )
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PagerDots(
            count = 3,
            selected = page,
            modifier = Modifier.padding(start = 4.dp),
            description = msg(
                R.string.door_step_cd,
                "current" to page + 1, "total" to 3))
        Spacer(Modifier.weight(1f))
        // Next is hidden on the last page, so this button can never push page past 2.
        if (page < 2) TertiaryButton(
            stringResource(R.string.door_next),
            onClick = { page += 1 })
    }
    val waitingForDiscovery = state.phase == DoorPhase.STEPS
    // Only the STEPS phase can reach "still waiting", after 180,000 ms (three minutes) without
    // progress.
    val stillWaiting = waitingForDiscovery && state.waitedMs >= 180_000L
    StatusLine(
        text = when {
            // CONNECTING is checked first; any phase other than CONNECTING that is not still
            // waiting shows the plain waiting text.
            state.phase == DoorPhase.CONNECTING -> stringResource(R.string.door_connecting)
            stillWaiting -> stringResource(R.string.door_still_waiting)
            else -> stringResource(R.string.door_waiting)
        },
        modifier = Modifier.padding(start = 4.dp, top = 12.dp))
    // This button jumps to the second page. A later change in state.step moves the pager again.
    if (stillWaiting) TertiaryButton(
        stringResource(R.string.door_still_waiting_show_me),
        onClick = {
            page = 1
        })
    Body(note,
        modifier = Modifier.padding(start = 4.dp, top = 16.dp))
    Body(stringResource(R.string.door_same_wifi),
        modifier = Modifier.padding(start = 4.dp, top = 8.dp))

    // The label names the model when one is known, and otherwise falls back to the generic text.
    TertiaryButton(
        label = if (name != null) msg(R.string.door_change_model, "model" to name)
        else stringResource(R.string.door_change_model_generic),
        onClick = onBrands,
        modifier = Modifier.padding(top = 4.dp),
    )
}
