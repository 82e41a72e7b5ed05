/*
 * Maps the connect-phase setup states to their screens, draws the address sheet on top when the
 * extras ask for it, and shows the current stop card inline. The stop card sends the user's choice
 * back as a stop-action intent through the shared actions object. A placement flag and a
 * bring-into-view requester scroll each new card into view.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package tv.garverio.feature.connect

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.core.flows.Sheet
import tv.garverio.core.flows.StopAction
import tv.garverio.ui.design.component.StopCard
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import tv.garverio.core.discovery.FoundTv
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import tv.garverio.ui.design.component.Banner
import tv.garverio.ui.design.component.BannerTone
import tv.garverio.ui.design.component.ChoiceList
import tv.garverio.ui.design.component.ChoiceOption
import tv.garverio.ui.design.component.CytTopBar
import androidx.compose.foundation.layout.ColumnScope
import tv.garverio.core.flows.ChipState
import tv.garverio.core.flows.DoorPhase
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.SecondaryButton
import tv.garverio.ui.design.component.TvStatusChip
import androidx.compose.runtime.MutableState
import tv.garverio.core.discovery.DiscoverySource
import tv.garverio.ui.design.component.CheckLine
import tv.garverio.ui.design.component.Gap
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.mutableIntStateOf
import tv.garverio.ui.design.component.StepCard
import tv.garverio.ui.design.component.PagerDots
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableIntState
import tv.garverio.core.flows.fingerprintTail
import tv.garverio.ui.design.component.AdbAllowMirror
import tv.garverio.ui.design.component.CodeMatchCard
import tv.garverio.ui.design.component.GlassChip
import tv.garverio.ui.design.component.TvMenuArt
import tv.garverio.ui.design.component.rememberEmphasis
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.component.TvThumbnail
import androidx.compose.ui.text.input.KeyboardType
import tv.garverio.ui.design.component.CytTextField
import tv.garverio.ui.design.component.MonospaceBlock

/**
 * Matches exactly the four states that ConnectFlow dispatches. Keep the two in step, because any
 * other state falls into its else branch and draws no screen.
 */
fun isConnectState(state: SetupState): Boolean =
    state is SetupState.Welcome || state is SetupState.Picker || state is SetupState.OpenDoor || state is SetupState.PairingNeeded

/** Routes the connect states to their screen; the address sheet layers over any of them. */
@Composable
fun ConnectFlow(state: SetupState, extras: SetupExtras, actions: SetupActions, onReturning: () -> Unit, modifier: Modifier = Modifier) {
    when (state) {
        is SetupState.Welcome -> WelcomeScreen(state, extras, actions, onReturning, modifier)
        is SetupState.Picker -> PickerScreen(state, extras, actions, modifier)
        is SetupState.OpenDoor -> DoorScreen(state, extras, actions, modifier)
        is SetupState.PairingNeeded -> PairingScreen(state, extras, actions, modifier)
        else -> Unit
    }
    // This sits outside the when, so the sheet still appears when the state matched no screen.
    // Placing it after the screen makes it compose on top.
    if (extras.sheet == Sheet.ADDRESS) AddressSheet(extras.addressError, actions)
}

/** Renders the current stop card inline and scrolls it into view once it has been placed. */
@Composable
private fun InlineCard(extras: SetupExtras, actions: SetupActions) {
    // With no card, nothing is composed, including the requester and the effect.
    val card = extras.card ?: return
    val bring = remember { BringIntoViewRequester() }
    // Re-key on the case so each different stop card scrolls into view, while the
    // same card on re-render doesn't re-scroll.
    val placed = remember(card.case.ordinal) { mutableStateOf(false) }
    // onGloballyPositioned sets the flag on every placement, but only the first change from false
    // to true restarts this effect. So each card scrolls into view once.
    LaunchedEffect(placed.value) { if (placed.value) bring.bringIntoView() }
    // The callbacks are remembered per actions object, so StopCard receives the same lambdas
    // across recompositions.
    StopCard(
        title = card.title, body = card.body,
        primaryLabel = card.primary, onPrimary = remember(actions) { { actions.intent(SetupIntent.StopAction(StopAction.PRIMARY)) } },
        secondaryLabel = card.secondary, onSecondary = remember(actions) { { actions.intent(SetupIntent.StopAction(StopAction.SECONDARY)) } },
        primaryGuarded = card.case.primaryActs(),

        modifier = Modifier.padding(top = 20.dp).bringIntoViewRequester(bring).onGloballyPositioned { placed.value = true },
    )
}

/*
 * Renders the welcome step of the setup flow from a SetupState.Welcome: a chip reporting
 * discovered TVs, a branded hero column and two footer buttons. The start button sends
 * SetupIntent.Start through actions, while the returning-user button only calls the caller's
 * onReturning callback. Spacing and illustration width shrink when the usable height, meaning the
 * window height minus the safe-drawing insets, is below 1150 dp.
 */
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
            bottomBar = {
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

/*
 * Renders the screen for choosing one TV among several found on the network, sending the choice or
 * a request for the address sheet through SetupActions. The selection is stored as a host key. The
 * list highlight, the primary button and its label all read the same resolved current TV. That
 * keeps them in agreement when the found list changes.
 */
/** Which TV to connect when several are on the network. */
@Composable
fun PickerScreen(
    state: SetupState.Picker,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
) {
    // The selection starts on the first found host, and rememberSaveable keeps the chosen host
    // across configuration changes.
    var sel by rememberSaveable { mutableStateOf(state.found.firstOrNull()?.host) }
    // If the saved host is no longer in found, this falls back to the first TV, so current is null
    // only when found is empty.
    val current = state.found.firstOrNull { it.host == sel } ?: state.found.firstOrNull()

    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = { CytTopBar(onBack = { actions.back() }) },
        bottomBar = {
            ActionColumn {
                val n = current?.let { displayName(it) } ?: ""
                // The button is disabled when found is empty. The click checks current again and
                // sends PickTv with the host, not with the shown name.
                PrimaryButton(
                    text = msg(R.string.picker_primary, "name" to n),
                    enabled = current != null,
                    onClick = { current?.let { actions.intent(SetupIntent.PickTv(it.host)) } },
                )
                TertiaryButton(
                    text = stringResource(R.string.picker_tertiary),
                    onClick = { actions.intent(SetupIntent.Open(Sheet.ADDRESS)) },
                )
            }
        },
    ) {
        ScreenTitle(stringResource(R.string.picker_title), Modifier.padding(top = 20.dp))
        Lead(stringResource(R.string.picker_body), Modifier.padding(top = 12.dp))
        Overline(
            msg(R.string.welcome_found_many, "count" to state.found.size),
            Modifier.padding(start = 4.dp, top = 24.dp, bottom = 10.dp),
        )
        // Names shared by more than one TV get the host's last segment appended.
        val dupNames = state.found.groupBy { displayName(it) }.filter { it.value.size > 1 }.keys
        // Selecting a row stores only its host key in sel, and current is resolved again from it
        // on the next recomposition.
        ChoiceList(
            options = state.found.map { tv ->
                val name = displayName(tv)
                val shown = if (name in dupNames) {
                    msg(R.string.picker_name_with_suffix, "name" to name, "suffix" to tv.host.substringAfterLast('.'))
                } else name
                // The model line is left out when it is null or equals the display name, so the
                // same text is not shown twice.
                ChoiceOption(tv.host, shown, tv.model?.takeIf { it != name })
            },
            selectedKey = current?.host,
            onSelect = { sel = it.key },
        )
        Banner(stringResource(R.string.picker_footer), BannerTone.INFO, Modifier.padding(top = 20.dp))
        InlineCard(extras, actions)
    }
}

/*
 * Builds the TV setup step for the door flow: a scaffold whose top bar shows the TV's name and
 * status chip, whose bottom bar depends on the door phase, and whose body is the brand list. Every
 * user choice goes out through SetupActions, either as an intent or as back. Two saveable flags,
 * for the help sheet and the brand list, live here and survive configuration changes.
 */
@Composable
fun DoorScreen(
    state: SetupState.OpenDoor,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
) {
    // The first non-null name wins, and an empty host becomes null. For example, with every source
    // null and host "", tvName is null and the top bar shows no chip.
    val tvName = extras.tvName ?: state.tv.friendlyName ?: state.tv.model
        ?: extras.identity?.model ?: state.tv.host.ifEmpty { null }
    val notSeen = rememberSaveable { mutableStateOf(false) }
    var showNotSeen by notSeen
    // The brand list opens directly when the family is unknown, otherwise it stays
    // collapsed.
    val brandsOpen = rememberSaveable {
        // Read once at first composition. A later change to state.family does not reopen or close
        // the list.
        mutableStateOf(state.family == "unknown")
    }
    // In the allow phase, the only action is "I don't see it".
    val allowBar: @Composable ColumnScope.() -> Unit = {
        SecondaryButton(
            text = stringResource(R.string.allow_dont_see),
            onClick = { showNotSeen = true },
        )
    }
    // While we confirm the brand, the two answers are here: yes and no.
    val identityBar: @Composable ColumnScope.() -> Unit = {
        ActionColumn {
            // Confirm and reject only send intents, and the flow decides the next state.
            PrimaryButton(
                text = stringResource(R.string.identity_yes),
                onClick = { actions.intent(SetupIntent.ConfirmIdentity) },
            )
            SecondaryButton(
                text = stringResource(R.string.identity_no),
                onClick = { actions.intent(SetupIntent.RejectIdentity) },
            )
        }
    }
    // A missing chip shows as WAITING. The toggle lambda is remembered so one instance is reused,
    // and it still flips the current saved flag.
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = {
            CytTopBar(
                onBack = { actions.back() },
                trailing = {
                    tvName?.let { TvStatusChip(it, (extras.chip ?: ChipState.WAITING).toTvStatus()) }
                },
            )
        },
        bottomBar = when (state.phase) {
            // Every other phase gets no bottom bar.
            DoorPhase.ALLOW -> allowBar
            DoorPhase.IDENTITY -> identityBar
            else -> null
        },
        content = {
            doorScreenContent(
                state = state,
                extras = extras,
                actions = actions,
                name = tvName,
                brandsOpen = brandsOpen,
            )
        },
    )
    // Drawn after the scaffold so the sheet sits over the whole screen.
    if (showNotSeen) {
        CytBottomSheet(
            onDismiss = { showNotSeen = false },
            content = { doorScreenSheet(extras, actions, notSeen) },
        )
    }
}

/*
 * Builds the body and bottom-sheet content of the setup door screen from the open-door state, its
 * extras and the action sink. The body switches on the door phase, and every branch is followed by
 * the inline card and a 16dp gap. User choices leave as SetupIntent values through actions.intent.
 * Two MutableState flags owned by the caller, brands open and not-seen shown, are read and flipped
 * here.
 */
/** Body of the door screen's scaffold, chosen by the current door phase. */
@Composable
private fun ColumnScope.doorScreenContent(
    state: SetupState.OpenDoor,
    extras: SetupExtras,
    actions: SetupActions,
    name: String?,
    brandsOpen: MutableState<Boolean>,
) {
    when (state.phase) {
        DoorPhase.ALLOW -> {
            AllowContent(state, extras)
            NotThisTv(state, actions)
        }

        DoorPhase.IDENTITY -> {
            IdentityContent(extras)
        }

        DoorPhase.CONNECTED -> {
            ScreenTitle(
                msg(R.string.connected_title, "tv" to (name ?: "")),
                modifier = Modifier.padding(top = 8.dp),
            )
            CheckLine(
                stringResource(R.string.allow_trusted),
                modifier = Modifier.padding(top = 16.dp),
            )
        }

        // Both phases draw the same steps view and differ only inside StepsContent.
        DoorPhase.STEPS, DoorPhase.CONNECTING -> {
            val open = brandsOpen.value
            // Keyed on the state holder, so the same toggle lambda is reused across
            // recompositions; each call flips the flag, false to true and back.
            val onToggleBrands = remember(brandsOpen) { { brandsOpen.value = !brandsOpen.value } }
            StepsContent(state, actions, name, open, onToggleBrands)
            NotThisTv(state, actions)
        }
    }

    // Runs after the when, so it appears in every phase, including CONNECTED.
    InlineCard(extras, actions)
    Gap(16.dp)
}

/** Content of the door screen's "not seen" bottom sheet. */
@Composable
private fun ColumnScope.doorScreenSheet(extras: SetupExtras, actions: SetupActions, showNotSeen: MutableState<Boolean>) {
    val retriesLeft = extras.allowRetries
    // The intent is sent before the sheet flag is cleared, so asking again both re-requests the TV
    // and closes the sheet.
    val onAsk = remember(actions, showNotSeen) { {
        actions.intent(SetupIntent.AskTvAgain)
        showNotSeen.value = false
    } }
    NotSeenContent(retriesLeft, onAsk)
}

/** Offers to open the “Адреса” sheet and enter the TV address by hand. */
@Composable
private fun NotThisTv(state: SetupState.OpenDoor, actions: SetupActions) {
    // Hidden when no address is known or when it was already entered by hand.
    if (state.tv.host.isEmpty() || DiscoverySource.MANUAL in state.tv.sources) return
    val openAddress = remember(actions) { { actions.intent(SetupIntent.Open(Sheet.ADDRESS)) } }
    TertiaryButton(stringResource(R.string.door_not_this_tv), openAddress, modifier = Modifier.padding(top = 4.dp))
}

/*
 * Renders the OpenDoor setup stage: a title and lead, an optional banner, an optional brand
 * picker, a three-page step card with pager dots, and a status line. The page shown is local
 * state, seeded from and resynced to the flow's reported step. The Next and "still waiting"
 * buttons also change it. A brand chip pick goes back to the flow as a ChangeFamily intent, while
 * the model button only calls onBrands.
 */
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
    var seenStep by rememberSaveable { mutableIntStateOf(state.step) }
    // Follow the step reported by the flow whenever it changes.
    LaunchedEffect(state.step) {
        if (seenStep != state.step) {
            seenStep = state.step
            page = state.step.coerceIn(0, 2)
        }
    }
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
        illustration = {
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
        text = if (name != null) msg(R.string.door_change_model, "model" to name)
        else stringResource(R.string.door_change_model_generic),
        onClick = onBrands,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/*
 * Composable pieces of a TV connection setup flow: a page-driven menu illustration, a brand
 * picker, per-family instruction lists, and a screen that asks the user to allow a debugging
 * connection. StepsIndicatorContent reads its page from a shared MutableIntState, so whoever
 * writes that int decides which art is shown. AllowContent renders from SetupState.OpenDoor and
 * SetupExtras and derives a fingerprint tail. That tail feeds both the accessibility text and the
 * code card. BrandChips reports a pick through a callback that receives a fixed key, not the
 * localized label.
 */
@Composable
private fun StepsIndicatorContent(pageDelegate: MutableIntState) {
    // Reading intValue during composition subscribes this function to the state, so a write
    // elsewhere recomposes it. Page 0 shows index 3 focused on row 7. Every other value, including
    // negatives, shows index 1 with the coach pulse.
    val page = pageDelegate.intValue
    when (page) {
        0 ->
            TvMenuArt(
                highlight = 3,
                modifier = Modifier.width(240.dp),
                rows = 7,
            )

        // This branch matches the else branch, so page 1 and, say, page 5 render the same art.
        1 ->
            TvMenuArt(
                highlight = 1,
                modifier = Modifier.width(240.dp),
                toggleOn = true,
            )

        else ->
            TvMenuArt(
                highlight = 1,
                modifier = Modifier.width(240.dp),
                toggleOn = true,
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
        for ((key, res) in brands) GlassChip(text = stringResource(res), onClick = { onPick(key) })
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
            text = stringResource(R.string.allow_body),
            emphasised = arrayOf(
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
            code = tail,
            label = stringResource(R.string.allow_code_label),
            caption = stringResource(R.string.allow_code_caption),
            modifier = Modifier.padding(top = 24.dp),
        )
    }
    // After 45 seconds, or once the prompt was denied, switch to the "still waiting" text.
    StatusLine(
        text =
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

/*
 * Builds the connect flow's identity, not-seen and pairing content from shared setup data, using
 * design-system components laid out with fixed top padding. PairingScreen holds one saved flag
 * that decides whether the steps sheet is shown over the page. The card's secondary action sets
 * that flag, and closing the sheet clears it. Navigation is handed to SetupActions.back.
 */
// Identity, not-seen and pairing composables of the connect screens, with their layout
// and the actions they offer.

/** Identity — the friendly name plus a last-4 serial, followed by a screenshot thumbnail that is always shown. */
@Composable
private fun IdentityContent(extras: SetupExtras) {
    // Identity can be null; then the detail line is skipped and the thumbnail receives a null
    // screenshot.
    val id = extras.identity
    ScreenTitle(stringResource(R.string.identity_question), modifier = Modifier.padding(top = 8.dp))
    // The friendly name falls back to the model, so a TV with no stored name still reads as its
    // model plus the last four serial digits.
    id?.let {
        Lead(
            msg(R.string.identity_detail, "name" to (extras.tvName ?: it.model), "serial" to it.serialLast4),
            modifier = Modifier.padding(top = 12.dp),
        )
    }
    // The thumbnail is emitted whether or not identity exists, so the layout keeps the same shape
    // in both cases.
    val bitmap = rememberPng(id?.screenshot)
    TvThumbnail(
        bitmap = bitmap,
        contentDescription = stringResource(R.string.identity_screenshot_cd),
        modifier = Modifier.padding(top = 20.dp),
    )
    Body(stringResource(R.string.identity_body), modifier = Modifier.padding(start = 4.dp, top = 16.dp))
}

/** Not-seen — explanatory copy, switching to a restart guide after 3 misses. */
@Composable
fun NotSeenContent(retries: Int, onAsk: () -> Unit) {
    SheetHeader(title = stringResource(R.string.notseen_title))
    // Retries from 0 to 2 show the three hidden, cancelled and greyed hints. From 3 upward, the
    // restart guide replaces them. Both branches call onAsk to try again.
    if (retries >= 3) {
        Body(stringResource(R.string.notseen_restart), modifier = Modifier.padding(top = 12.dp))
        PrimaryButton(
            text = stringResource(R.string.notseen_restarted),
            onClick = onAsk,
            modifier = Modifier.padding(top = 20.dp),
        )
    } else {
        Body(stringResource(R.string.notseen_hidden), modifier = Modifier.padding(top = 12.dp))
        Body(stringResource(R.string.notseen_cancelled), modifier = Modifier.padding(top = 12.dp))
        Body(stringResource(R.string.notseen_greyed), modifier = Modifier.padding(top = 12.dp))
        PrimaryButton(text = stringResource(R.string.notseen_ask_again), onClick = onAsk, modifier = Modifier.padding(top = 20.dp))
    }
}

/**
 * Pairing — a STOP card for the step the app cannot do itself: pairing the phone with
 * the TV. Its secondary action, "Show me the steps", opens a [CytBottomSheet] over this
 * page with the walkthrough; the primary action goes back.
 */
@Composable
fun PairingScreen(
    state: SetupState.PairingNeeded,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the open sheet open across recreation, such as a rotation, so the
    // user stays in the walkthrough.
    var steps by rememberSaveable { mutableStateOf(false) }
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = { CytTopBar(onBack = { actions.back() }) },
    ) {
        // The dismiss slot is reused to open the steps sheet rather than to close the card. busy
        // stays false because nothing runs here.
        StopCard(
            title = stringResource(R.string.pairing_title),
            body = stringResource(R.string.pairing_body),
            modifier = Modifier.padding(top = 20.dp),
            secondaryLabel = stringResource(R.string.pairing_show_steps),
            onSecondary = { steps = true },
            primaryLabel = stringResource(R.string.action_back),
            onPrimary = { actions.back() },
            busyText = null,
        )
    }

    // Placing the sheet after the scaffold draws it over the whole page rather than inside the
    // content column.
    if (steps) {
        CytBottomSheet(onDismiss = { steps = false }) {
            PairingStepsContent()
        }
    }
}

/*
 * Compose content for the connection-setup sheets: a static pairing-steps panel and an
 * address-entry sheet. The address sheet keeps the typed text in saveable state, filters each
 * edit, and hands the result to SetupActions as a SetupIntent.EnterAddress when the user taps
 * connect. The error flag and all callbacks come from the caller, so AddressContent itself holds
 * no state.
 */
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
    SheetHeader(title = stringResource(R.string.address_title), subtitle = stringResource(R.string.address_body))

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
