/*
 * Draws the TV management screens and their sheets: the manage home, the debug-step and
 * interrupted-write sheets, the switched-off list, the leftovers check, TV settings and app
 * settings. Each screen takes an immutable state object and reports user choices as intents
 * through a callback, and it changes nothing in that state itself. The public screens wrap a
 * ScreenScaffold around a private ColumnScope body that does the layout. Purely visual state is
 * held locally in rememberSaveable, so it survives configuration changes: edited name and room
 * text, which info sheet is open, and the pending confirmation on the write card. The date helpers
 * and the title padding are shared by several screens.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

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
import tv.garverio.ui.design.component.TvCard
import tv.garverio.ui.design.component.CytIconButton
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.TvStatusChip
import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.Glow
import androidx.compose.foundation.layout.ColumnScope
import tv.garverio.core.flows.ManageSection
import tv.garverio.core.model.Level
import tv.garverio.ui.design.component.Banner
import tv.garverio.ui.design.component.BannerTone
import tv.garverio.ui.design.component.LinkRow
import tv.garverio.ui.design.component.ListDivider
import tv.garverio.ui.design.component.ListGroup
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ScreenTitle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import tv.garverio.core.flows.OpenWrite
import tv.garverio.core.flows.OpenWriteAction
import tv.garverio.core.flows.Reach
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.StepCard
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.component.TvStatus
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import tv.garverio.core.engine.PauseReason
import tv.garverio.core.flows.Confirmations
import tv.garverio.core.flows.SwitchedOffIntent
import tv.garverio.core.flows.SwitchedOffState
import tv.garverio.core.planner.PlanKind
import tv.garverio.ui.design.component.Gap
import tv.garverio.ui.design.component.StopCard
import tv.garverio.ui.design.component.rememberPlusChoiceGuard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import tv.garverio.ui.design.ChoiceAccess
import tv.garverio.ui.design.PackageCopy
import tv.garverio.ui.design.component.DiffGroup
import tv.garverio.ui.design.component.DiffGroupSection
import tv.garverio.ui.design.component.DiffItem
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.Spinner
import tv.garverio.core.flows.LeftoversIntent
import tv.garverio.core.flows.LeftoversState
import tv.garverio.core.flows.OffRow
import tv.garverio.core.model.PackageName
import tv.garverio.ui.design.component.ActionColumn
import tv.garverio.ui.design.component.CheckLine
import tv.garverio.ui.design.component.ProgressBar
import tv.garverio.ui.design.component.SecondaryButton
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import tv.garverio.core.flows.TvSettingsIntent
import tv.garverio.core.flows.TvSettingsState
import tv.garverio.ui.design.component.CytTextField
import tv.garverio.ui.design.theme.LocalCytColors
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import tv.garverio.ui.design.component.ChoiceList
import tv.garverio.ui.design.component.ChoiceOption
import tv.garverio.core.flows.AppConfirm
import tv.garverio.core.flows.AppSettingsIntent
import tv.garverio.core.flows.AppSettingsState
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.theme.CytTheme
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import tv.garverio.core.flows.UpdateCheck
import tv.garverio.ui.design.component.MonospaceBlock
import tv.garverio.ui.design.component.SwitchRow

/**
 * Formats epoch milliseconds as day and short month in the given locale, using the default time
 * zone, for example "3 Mar" for an English locale. A new formatter is built on each call, so no
 * formatter is shared between threads.
 */
fun shortDate(ms: Long, locale: Locale): String =
    SimpleDateFormat("d MMM", locale).format(Date(ms))

/**
 * Same as shortDate with a 24-hour time added, for example "3 Mar, 14:05".
 */
fun shortDateTime(ms: Long, locale: Locale): String =
    SimpleDateFormat("d MMM, HH:mm", locale).format(Date(ms))

/**
 * Every ScreenTitle in these screens takes this 20 dp top padding, so the titles line up from
 * screen to screen.
 */
private val titleTop = Modifier.padding(top = 20.dp)

/**
 * Public entry for the manage screen. It sets up the scaffold and top bar, then hands layout to
 * the ColumnScope overload of the same name. The extra tv and locale parameters select that
 * overload.
 */
@Composable
fun ManageScreen(
    state: ManageState,
    onIntent: (ManageIntent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Can be null when no TV is current. The status chip and the whole current-TV section are then
    // left out, and the screen shows only the other cards and the add link.
    val tv: TvCard? = state.current
    // The first locale of the configuration's list drives date formatting further down.
    val locale = LocalConfiguration.current.locales[0]

    // The settings button's click lambda is remembered on onIntent, so it keeps the same identity
    // across recompositions until the callback itself changes.
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = {
            CytTopBar(
                center = {
                    if (tv != null) TvStatusChip(tvName = tv.name, status = tv.chip.toTvStatus())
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
        // Passes the already-read current TV and locale so the body doesn't look them up again.
        ManageScreen(state, onIntent, tv, locale)
    }
}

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

    // The offline banner offers a reconnect action. While reconnecting, the action label is
    // withheld and a live line reports the attempt instead.
    if (state.offline) {
        Banner(
            stringResource(R.string.manage_offline_banner),
            tone = BannerTone.NEUTRAL,
            modifier = Modifier.padding(top = 16.dp),
            icon = CytIcons.WifiOff,
            actionLabel = if (state.reconnecting) null else stringResource(R.string.manage_reconnect),
            onAction = { onIntent(ManageIntent.Reconnect) },
        )
        if (state.reconnecting) {
            LiveLine(stringResource(R.string.manage_reconnecting))
        }
    }

    // Everything up to the other-TVs list depends on having a current TV.
    if (tv != null) {
        val room = tv.room
        // The state word is the "clean" text when tv.clean is true and the "original" text
        // otherwise.
        val stateWord = stringResource(
            if (tv.clean) R.string.manage_state_clean else R.string.manage_state_original
        )
        // msg fills named placeholders. Here the "date" placeholder gets the short date of the
        // last check.
        val checked = msg(R.string.manage_checked, "date" to shortDate(tv.checkedAtMs, locale))
        // A room, when present, is folded into the card title. Otherwise the no-room title names
        // only the TV.
        val titleText = if (room != null) {
            msg(R.string.manage_tv_title, "tv" to tv.name, "room" to room)
        } else {
            msg(R.string.manage_tv_title_noroom, "tv" to tv.name)
        }
        // The status line joins the two phrases with periods: for state word S and checked text C
        // it reads "S. C.". The level label is the custom text only for Level.CUSTOM and the
        // simple text for any other level. Tapping the card asks for a new thumbnail.
        TvCard(
            name = titleText,
            statusLine = "$stateWord. $checked.",
            thumbnail = rememberPng(tv.thumbnail),
            thumbnailDescription = msg(R.string.manage_thumbnail_cd, "tv" to tv.name),
            modifier = Modifier.padding(top = 20.dp),
            level = stringResource(
                if (tv.level == Level.CUSTOM) R.string.manage_level_custom else R.string.manage_level_simple
            ),
            onClick = { onIntent(ManageIntent.RefreshThumbnail) },
        )
        // The clean-again button appears only when the TV is not clean.
        if (!tv.clean) {
            PrimaryButton(
                stringResource(R.string.manage_clean_again),
                onClick = { onIntent(ManageIntent.CleanAgain) },
                modifier = Modifier.padding(top = 16.dp),
            )
        }
        // The help banner appears only when the card's helpAddTv flag is set.
        if (tv.helpAddTv) {
            Banner(
                stringResource(R.string.manage_help_add_tv_banner),
                tone = BannerTone.INFO,
                modifier = Modifier.padding(top = 16.dp),
                actionLabel = stringResource(R.string.manage_help_add_tv),
                onAction = { onIntent(ManageIntent.HelpAddTv) },
            )
        }
        // Action rows for the current TV. Each row sends Open with its section, and dividers sit
        // between rows.
        ListGroup(modifier = Modifier.padding(top = 16.dp)) {
            ListRow(
                title = stringResource(R.string.manage_row_home),
                subtitle = if (tv.ownHome) {
                    // With its own home, the row shows the fixed text. Otherwise it lists the dock
                    // names joined by ", ", so ["A", "B"] gives "A, B", and an empty list gives
                    // null, which means no subtitle.
                    stringResource(R.string.manage_row_home_own)
                } else {
                    tv.dockNames.joinToString(", ").ifEmpty { null }
                },
                onClick = { onIntent(ManageIntent.Open(ManageSection.HOME_SCREEN)) },
            )
            ListDivider()
            // The modules row and its divider are inside the same condition, so turning add-ons
            // off leaves no doubled divider.
            if (state.addOns) {
                ListRow(
                    stringResource(R.string.manage_row_cards),
                    onClick = { onIntent(ManageIntent.Open(ManageSection.MODULES)) },
                )
                ListDivider()
            }
            // The title carries the switched-off count through the "count" placeholder.
            ListRow(
                title = msg(R.string.manage_row_switched_off, "count" to tv.switchedOff),
                subtitle = stringResource(R.string.manage_row_switched_off_sub),
                onClick = { onIntent(ManageIntent.Open(ManageSection.SWITCHED_OFF)) },
            )
            ListDivider()
            ListRow(
                title = stringResource(R.string.manage_row_leftovers),
                subtitle = stringResource(R.string.manage_row_leftovers_sub),
                onClick = { onIntent(ManageIntent.Open(ManageSection.LEFTOVERS)) },
            )
            ListDivider()
            ListRow(
                title = stringResource(R.string.manage_row_restore),
                subtitle = stringResource(R.string.manage_row_restore_sub),
                onClick = { onIntent(ManageIntent.Open(ManageSection.RESTORE_POINT)) },
            )
            ListDivider()
            ListRow(
                stringResource(R.string.manage_row_tvsettings),
                onClick = { onIntent(ManageIntent.Open(ManageSection.TV_SETTINGS)) },
            )
        }
    }

    // The current TV is dropped from the list by id. With no current TV the comparison is against
    // null.
    val others = state.cards.filter { it.id != tv?.id }
    // This group is always drawn. With no other cards it holds only the add-TV link.
    ListGroup(modifier = Modifier.padding(top = 12.dp, bottom = 16.dp)) {
        // A divider follows every other-TV row, including the last, so the add link is separated
        // from the rows above it.
        others.forEach { other ->
            ListRow(
                title = other.name,
                subtitle = other.room,
                onClick = {
                    when {
                        // A card that is not clean goes straight to cleaning. Select is always
                        // sent first so that the follow-up intent, which names no TV, comes after
                        // the selection has been made.
                        !other.clean -> {
                            onIntent(ManageIntent.Select(other.id))
                            onIntent(ManageIntent.CleanAgain)
                        }
                        // The action follows the card's own level: a CUSTOM-level
                        // TV offers Edit cards, a SIMPLE one offers Turn something off.
                        other.level == Level.CUSTOM -> {
                            onIntent(ManageIntent.Select(other.id))
                            onIntent(ManageIntent.Open(ManageSection.MODULES))
                        }
                        else -> {
                            onIntent(ManageIntent.Select(other.id))
                            onIntent(ManageIntent.Open(ManageSection.SWITCHED_OFF))
                        }
                    }
                },
            )
            // This divider also ends the list before the link, as noted above.
            ListDivider()
        }
        // The link sends SetUpAnother. The 56 dp minimum height is passed to LinkRow.
        LinkRow(
            stringResource(R.string.manage_add_tv),
            onClick = { onIntent(ManageIntent.SetUpAnother) },
            minHeight = 56.dp,
        )
    }
}

/**
 * Shows the sheet that asks the user to allow debugging on the TV, for any Reach except Idle.
 */
@Composable
fun DebugStepSheet(
    reach: Reach,
    onCancel: () -> Unit,
) {
    // Each non-idle Reach variant carries a tvName, so one chip can show the name whatever the
    // variant. The Idle branch leaves the composable before any sheet is composed.
    val name = when (reach) {
        is Reach.NeedsDebugging -> reach.tvName
        is Reach.Connecting -> reach.tvName
        is Reach.AwaitingAllow -> reach.tvName
        is Reach.WrongNetwork -> reach.tvName
        // Nothing to show while idle.
        Reach.Idle -> return
    }
    // Dismissing the sheet calls the same onCancel as the Cancel button, so both ways out behave
    // alike.
    CytBottomSheet(onDismiss = onCancel) {
        // connecting is true only for Reach.Connecting. NeedsDebugging, AwaitingAllow and
        // WrongNetwork all show the waiting line.
        DebugStepContent(
            tvName = name,
            connecting = reach is Reach.Connecting,
            onCancel = onCancel,
        )
    }
}

/**
 * Body of the debug-step sheet. It is public so it can be placed inside any ColumnScope, not only
 * this sheet.
 */
@Composable
fun ColumnScope.DebugStepContent(
    tvName: String,
    connecting: Boolean,
    onCancel: () -> Unit,
) {
    // The chip is centred in a full-width box and always shows WAITING, whichever reach state led
    // here.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        TvStatusChip(tvName, TvStatus.WAITING)
    }
    // The step card, then a note with 4 dp side insets.
    StepCard(
        title = stringResource(R.string.debugstep_title),
        body = stringResource(R.string.debugstep_body),
        modifier = Modifier.padding(top = 16.dp),
    )
    Body(
        text = stringResource(R.string.debugstep_note),
        modifier = Modifier.padding(start = 4.dp, top = 12.dp, end = 4.dp),
    )
    // The live line reads "connecting" only while connecting and "waiting" in every other case.
    val waiting = stringResource(
        if (connecting) R.string.debugstep_connecting else R.string.debugstep_waiting,
    )
    LiveLine(
        text = waiting,
    )
    // align comes from ColumnScope and centres the Cancel button horizontally in the sheet.
    TertiaryButton(
        text = stringResource(R.string.action_cancel),
        onClick = onCancel,
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(top = 12.dp),
    )
}

/**
 * Wraps the interrupted-write card in a bottom sheet. Dismissing the sheet calls onDismiss, which
 * for a setup write is also what the later button calls.
 */
@Composable
fun OpenWriteSheet(
    open: OpenWrite,
    onAction: (OpenWriteAction) -> Unit,
    onOpenSetup: () -> Unit,
    onDismiss: () -> Unit,
    onReport: () -> Unit = {},
) {
    CytBottomSheet(onDismiss = onDismiss) {
        OpenWriteContent(open, onAction, onOpenSetup, onDismiss, onReport = onReport)
    }
}

/**
 * Card shown when a write to the TV was interrupted.
 *
 * A setup write offers the setup, a later reminder and a report. Any other write
 * offers carry on, undo and stop here; an action that has a confirmation asks it
 * first, and a cancelled confirmation returns to the card.
 */
@Composable
fun ColumnScope.OpenWriteContent(
    open: OpenWrite,
    onAction: (OpenWriteAction) -> Unit,
    onOpenSetup: () -> Unit,
    onDismiss: () -> Unit,
    initiallyAsking: OpenWriteAction? = null,
    onReport: () -> Unit = {},
) {
    // A setup write is recognised by its plan kind alone, and this choice decides both the body
    // text and which buttons the card offers.
    val setup = open.kind == PlanKind.SETUP
    // The first true case wins. notTaken beats setup, setup beats a lost connection, and the
    // generic text comes last. For example, a setup write with notTaken set shows the not-taken
    // text together with the setup buttons.
    val body = when {
        // Nothing took effect: say so before anything else.
        open.notTaken ->
            stringResource(R.string.openwrite_not_taken)

        setup ->
            msg(R.string.openwrite_body_setup, "tv" to open.tvName)

        open.reason == PauseReason.CONNECTION_LOST ->
            stringResource(R.string.openwrite_body_lost)

        else -> stringResource(R.string.openwrite_body)
    }
    // Both branches use the same title naming the TV.
    val title = msg(R.string.openwrite_title, "tv" to open.tvName)
    Gap(8.dp)
    if (setup) {
        // A setup write has no undo: the card offers the setup, later, or a report.
        StopCard(
            title = title,
            body = body,
            primaryLabel = stringResource(R.string.openwrite_open_setup),
            onPrimary = onOpenSetup,
            secondaryLabel = stringResource(R.string.openwrite_later),
            onSecondary = onDismiss,
            detailsLabel = stringResource(R.string.openwrite_report),
            onDetails = onReport,
        )
    } else {
        // The action whose confirmation is showing, kept across configuration
        // changes and reset for each plan.
        val asking = rememberSaveable(open.planId) {
            // Keyed on planId, so a new plan starts again from initiallyAsking and drops a
            // question left open for the previous plan. A caller can pass initiallyAsking to open
            // the card with a question already showing.
            mutableStateOf(initiallyAsking)
        }
        // Both the pending action and its question must be present.
        val pending = asking.value
        val question = pending?.let { Confirmations.forOpenWrite(it) }
        // While busy, the card is shown in place of the question, but asking keeps its value, so
        // the same question comes back once busy clears.
        if (pending != null && question != null && !open.busy) {
            // Both callbacks clear asking first. Confirm then performs the action, and cancel
            // simply returns to the card.
            ConfirmQuestionFor(
                confirm = question,
                onConfirm = { asking.value = null; onAction(pending) },
                onCancel = { asking.value = null },
            )
        } else {
            // While busy, all three labels are null and the busy text is set, so the card shows
            // progress and no choices. The click handlers are still passed.
            StopCard(
                title = title,
                body = body,
                // No choice is offered while a write is in motion.
                primaryLabel = if (open.busy) null else stringResource(R.string.openwrite_carry_on),
                onPrimary = { actOpenWrite(onAction, asking, OpenWriteAction.CARRY_ON) },
                secondaryLabel = if (open.busy) null else stringResource(R.string.openwrite_undo),
                onSecondary = { actOpenWrite(onAction, asking, OpenWriteAction.UNDO) },
                tertiaryLabel = if (open.busy) null else stringResource(R.string.openwrite_stop),
                onTertiary = { actOpenWrite(onAction, asking, OpenWriteAction.STOP_HERE) },
                busyText = if (open.busy) stringResource(R.string.openwrite_busy) else null,

            )
        }
    }
}

// Asks the action's confirmation first when it has one, otherwise performs it.
private fun actOpenWrite(
    onAction: (OpenWriteAction) -> Unit,
    asking: MutableState<OpenWriteAction?>,
    a: OpenWriteAction,
) {
    // For an action that has a confirmation, this only records it, and the next composition shows
    // the question. Any other action is performed at once.
    if (Confirmations.forOpenWrite(a) != null) asking.value = a else onAction(a)
}

/**
 * Screen for a TV that has been switched off.
 */
@Composable
fun SwitchedOffScreen(
    state: SwitchedOffState,
    onIntent: (SwitchedOffIntent) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Plus guard is created here in composable scope and passed down to the toggle handler.
    val plusChoice = rememberPlusChoiceGuard()
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = { CytTopBar(onBack = onBack) },
    ) { SwitchedOffContent(state, onIntent, plusChoice) }
}

/**
 * The switched-off list: put-back rows per group, then the groups whose choice still needs an
 * answer. [plusChoice] is read by the caller in composable scope, because the toggle callback
 * below is not composable.
 */
@Composable
private fun ColumnScope.SwitchedOffContent(
    state: SwitchedOffState,
    onIntent: (SwitchedOffIntent) -> Unit,
    plusChoice: (needsPlus: Boolean, open: () -> Unit) -> Unit,
) {
        // The title count comes from state.count, not from counting the rows shown.
        ScreenTitle(text = msg(R.string.switchedoff_title, "count" to state.count), modifier = titleTop)

        // Exactly one intro is drawn: the spinner while loading, the empty texts when both lists
        // are empty, and the intro lead otherwise.
        when {
            // While loading, only the spinner is shown.
            state.loading -> {
                Box(Modifier.fillMaxWidth().padding(top = 32.dp), contentAlignment = Alignment.Center) { Spinner(size = 24.dp) }
                // Returning here also skips the groups and the closing Gap, so the spinner is the
                // only content under the title.
                return
            }
            // The empty texts appear only when there are neither put-back groups nor ask groups.
            state.groups.isEmpty() && state.askGroups.isEmpty() -> {
                Lead(stringResource(R.string.switchedoff_empty), Modifier.padding(top = 12.dp)); Body(stringResource(R.string.switchedoff_empty_sub), Modifier.padding(top = 8.dp))
            }
            else -> Lead(stringResource(R.string.switchedoff_intro), Modifier.padding(top = 12.dp))
        }

        // One labelled list per group. The loop draws nothing when groups is empty.
        state.groups.forEach { g ->
            val context = LocalContext.current
            // An empty group title falls back to the "other" label before it is passed through
            // PackageCopy.text.
            val groupLabel = g.title.ifEmpty { stringResource(R.string.switchedoff_group_other) }
            // The section label is what PackageCopy.text returns for the label, not the raw
            // string.
            SectionLabel(PackageCopy.text(context, groupLabel))
            ListGroup {
                // Each row's title and subtitle come from PackageCopy for its package name. The
                // accessibility description names r.name instead.
                g.rows.forEachIndexed { i, r ->
                    // A hairline between rows only.
                    if (i > 0) ListDivider()
                    // The description is built per row so that each put-back button says which
                    // package it acts on.
                    val cd = msg(R.string.switchedoff_put_back_cd, "name" to r.name)
                    ListRow(
                        title = PackageCopy.of(LocalContext.current, r.pkg.value).title,
                        subtitle = PackageCopy.of(LocalContext.current, r.pkg.value).description,
                        trailing = {
                            // Row-local spinner while THIS package is being put back;
                            // other rows stay as-is.
                            if (state.busy != null && state.busy == r.pkg) {
                                // The spinner is shown only on the row whose package equals
                                // state.busy.
                                Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) { Spinner() }
                            } else {
                                // Every put-back button is disabled while any package is busy, so
                                // only one put-back can be started from this screen at a time.
                                // Clicking sends PutBack for the row's package.
                                TertiaryButton(
                                    text = stringResource(R.string.switchedoff_put_back),
                                    onClick = { switchedOffPutBack(onIntent, r) },
                                    enabled = !(state.busy != null),
                                    modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = cd },
                                )
                            }
                        },
                    )
                }
            }
        }

        // Switched-off packages whose keep-or-remove choice still needs an answer,
        // shown with the shared group section.
        state.askGroups.forEach { g ->
            val group = DiffGroup(key = g.id, title = g.title, items = g.rows.map { r ->
                val copy = PackageCopy.of(LocalContext.current, r.pkg.value)
                // key and packageName are both the raw package name, and key is later turned back
                // into a PackageName when toggling. A Plus-only package gets " · Plus" after its
                // title, so "Foo" becomes "Foo · Plus".
                DiffItem(
                    key = r.pkg.value,
                    packageName = r.pkg.value,
                    off = r.off,
                    name = copy.title + if (ChoiceAccess.requiresPlus(r.pkg.value)) " · Plus" else "",
                    description = copy.description + "\n" + copy.effect, // description + what the choice does
                )
            })
            // Toggles go through switchedOffChoice, which checks busy and the Plus guard before
            // sending anything.
            DiffGroupSection(
                group = group,
                onToggle = { item -> switchedOffChoice(state, plusChoice, onIntent, item) },
                modifier = Modifier.padding(top = 20.dp),
            )
        }
        // Bottom space after the last section. It is not reached while loading.
        Gap(24.dp)
}


/**
 * Leftover-package check screen. Both the body and the bottom bar are chosen from the state
 * variant.
 */
@Composable
fun LeftoversScreen(
    state: LeftoversState,
    onIntent: (LeftoversIntent) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bottom bar depends on the state. Found offers switch off and not now, Failed offers a
    // single button that sends CheckAgain, and every other state has no bar.
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = { CytTopBar(onBack = onBack) },
        bottomBar = when (state) {
            is LeftoversState.Found -> {
                {
                    // Both actions leave the outcome to the state holder. The screen only sends
                    // SwitchOff or NotNow.
                    ActionColumn {
                        PrimaryButton(stringResource(R.string.leftovers_switch_off), onClick = { onIntent(LeftoversIntent.SwitchOff) })
                        TertiaryButton(stringResource(R.string.leftovers_not_now), onClick = { onIntent(LeftoversIntent.NotNow) })
                    }
                }
            }
            LeftoversState.Failed -> { { SecondaryButton(stringResource(R.string.leftovers_title), onClick = { onIntent(LeftoversIntent.CheckAgain) }) } }
            else -> null
        },
    ) {
        // The title stays the same in every state, and only the content below it changes.
        ScreenTitle(stringResource(R.string.leftovers_title), titleTop)
        when (state) {
            // Checking and Working share the same live line. Working adds a progress bar.
            LeftoversState.Checking -> LiveLine(stringResource(R.string.leftovers_checking))
            is LeftoversState.Found -> {
                // The count placeholder is the number of names found.
                Lead(msg(R.string.leftovers_found, "count" to state.names.size), Modifier.padding(top = 12.dp))
                ListGroup(Modifier.padding(top = 20.dp)) {
                    // Dividers go only between rows, never before the first one.
                    state.names.forEachIndexed { i, name ->
                        if (i > 0) ListDivider()
                        ListRow(title = name)
                    }
                }
            }
            LeftoversState.Nothing -> Lead(stringResource(R.string.leftovers_none), Modifier.padding(top = 12.dp))
            is LeftoversState.Working -> {
                LiveLine(stringResource(R.string.leftovers_checking))
                // percent runs on a 0–100 scale and is divided down to a fraction, so 40 gives
                // 0.4.
                ProgressBar(state.percent / 100f, Modifier.padding(top = 16.dp))
            }
            is LeftoversState.Done -> CheckLine(stringResource(R.string.leftovers_done), Modifier.padding(top = 20.dp, start = 4.dp))
            // Failed shows only the error lead here. The retry is in the bottom bar.
            LeftoversState.Failed -> Lead(stringResource(R.string.leftovers_error), Modifier.padding(top = 12.dp))
        }
    }
}

/**
 * Sends the opposite of the item's current off flag: an item with off = true sends SetOff(pkg,
 * false), and an item with off = false sends SetOff(pkg, true).
 */
private fun switchedOffSetOff(onIntent: (SwitchedOffIntent) -> Unit, item: DiffItem) =
    onIntent(SwitchedOffIntent.SetOff(PackageName(item.key), !item.off))

/** Turning off a Plus-only item goes through the Plus choice; turning on is allowed in place.
 *  Ignored while busy. */
private fun switchedOffChoice(
    state: SwitchedOffState,
    plusChoice: (needsPlus: Boolean, open: () -> Unit) -> Unit,
    onIntent: (SwitchedOffIntent) -> Unit,
    item: DiffItem,
) {
    if (state.busy != null) return
    // needsPlus is true only when the item is currently on (off = false) and its package requires
    // Plus. The guard is handed the SetOff send to run, so turning an item back on passes false.
    plusChoice(!item.off && ChoiceAccess.requiresPlus(item.key)) { switchedOffSetOff(onIntent, item) }
}

/**
 * Put back acts on the row's package name, and the busy checks happen at the button.
 */
private fun switchedOffPutBack(onIntent: (SwitchedOffIntent) -> Unit, r: OffRow) =
    onIntent(SwitchedOffIntent.PutBack(r.pkg))

/**
 * TV settings screen. It keeps editable copies of name and room and shows the forget sheet while
 * the state asks for it.
 */
@Composable
public fun TvSettingsScreen(
  state: TvSettingsState,
  onIntent: (TvSettingsIntent) -> Unit,
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
  onOpenOnTv: (() -> Unit)? = null,
) {
  val configuration = LocalConfiguration.current
  // The first configured locale, used only to format the last-seen time.
  val locale = (configuration.getLocales()).get(0)
  // Keyed on state.name, so a new saved name replaces the edited text, while unsaved edits survive
  // configuration changes.
  val name = rememberSaveable(state.name) { mutableStateOf<String>(state.name) }
  // A null room is held as "", so Rename sends an empty string for a room never typed.
  val room = rememberSaveable(state.room) { mutableStateOf<String>(state.room ?: "") }
  // The body receives the MutableState holders themselves, so typing updates them directly.
  ScreenScaffold(
    glow = Glow.Tv,
    modifier = modifier,
    topBar = { CytTopBar(onBack = onBack) },
  ) {
    TvSettingsScreenContent(onOpenOnTv, state, onIntent, name, room, locale)
  }
  // The sheet is driven entirely by state.confirmingForget. Dismissing it sends CancelForget, just
  // like its Cancel button.
  if (state.confirmingForget) {
    CytBottomSheet(
      onDismiss = { onIntent(TvSettingsIntent.CancelForget) },
    ) {
      ForgetContent(state.name, onIntent)
    }
  }
}

@Composable
private fun ColumnScope.TvSettingsScreenContent(
    onOpenOnTv: (() -> Unit)?,
    state: TvSettingsState,
    onIntent: (TvSettingsIntent) -> Unit,
    nameState: MutableState<String>,
    roomState: MutableState<String>,
    locale: Locale?,
) {
    // Delegated properties, so reads and writes go straight to the saveable holders from the
    // screen.
    var tvSettingsName by nameState
    var tvSettingsRoom by roomState

    ScreenTitle(stringResource(R.string.tvsettings_title), modifier = titleTop)
    // The open-on-TV button appears only when the caller supplies a handler.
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
        // A paste longer than the cap is cut, not rejected: 45 characters keep the first 40.
        CytTextField(
            value = tvSettingsRoom,
            onValueChange = { tvSettingsRoom = it.take(40) },
            label = stringResource(R.string.tvsettings_room_label),
        )
    }
    // The room is compared against the saved value with null mapped to "", so a room that was null
    // and never typed in doesn't count as a change.
    val renameDirty =
        tvSettingsName != state.name || tvSettingsRoom != (state.room ?: "")
    // Done appears only while something differs from the saved values, and it is disabled when the
    // name is blank, for example "   ".
    if (renameDirty) {
        SecondaryButton(
            text = stringResource(R.string.action_done),
            onClick = { onIntent(TvSettingsIntent.Rename(tvSettingsName, tvSettingsRoom)) },
            modifier = Modifier.padding(top = 12.dp),
            enabled = tvSettingsName.isNotBlank(),
        )
    }

    SectionLabel(stringResource(R.string.tvsettings_level_label))
    // The option keys must match Level constant names exactly. The selection is found by
    // state.level.name, and Level.valueOf turns the picked key back into a Level, which would
    // throw for any key that doesn't match a constant.
    val levelOptions = listOf(
        ChoiceOption(
            key = "SIMPLE",
            title = stringResource(R.string.tvsettings_level_simple),
            subtitle = stringResource(R.string.manage_level_simple_note),
        ),
        ChoiceOption(
            key = "CUSTOM",
            title = stringResource(R.string.tvsettings_level_custom),
            subtitle = stringResource(R.string.manage_level_custom_note),
        ),
    )
    ChoiceList(
        options = levelOptions,
        selectedKey = state.level.name,
        onSelect = { onIntent(TvSettingsIntent.SetLevel(Level.valueOf(it.key))) },
    )
    // An explanatory note under the choice list, inset 4 dp on each side like the other notes.
    Body(
        stringResource(R.string.tvsettings_level_note),
        modifier = Modifier.padding(start = 4.dp, top = 10.dp, end = 4.dp),
    )

    // The last-seen subtitle appears only when lastSeenAtMs is not null.
    ListGroup(modifier = Modifier.padding(top = 20.dp)) {
        ListRow(
            title = stringResource(R.string.tvsettings_address),
            value = state.address,
            subtitle = state.lastSeenAtMs?.let {
                msg(R.string.tvsettings_last_seen, "date" to shortDateTime(it, locale!!))
            },
        )
    }

    // The forget button only asks, by sending AskForget. It is disabled while a forget is already
    // running.
    SecondaryButton(
        stringResource(R.string.tvsettings_forget),
        { onIntent(TvSettingsIntent.AskForget) },
        enabled = !state.forgetting,
        modifier = Modifier.padding(top = 24.dp),
    )
    // The same explanation text appears again in the forget sheet.
    Body(
        stringResource(R.string.tvsettings_forget_explain),
        modifier = Modifier.padding(start = 4.dp, top = 10.dp, end = 4.dp, bottom = 24.dp),
    )
}

// Privacy sheet content of the app settings screen; online when update checks or add-ons are on.
@Composable
internal fun ColumnScope.appSettingsPrivacySection(state: AppSettingsState) {
    // Either switch alone counts as online: update checks off and add-ons on still selects the
    // online text.
    PrivacyContent(online = state.updateCheck || state.addOns)
}

@Composable
private fun ColumnScope.appSettingsConfirm(
    what: AppConfirm,
    state: AppSettingsState,
    onIntent: (AppSettingsIntent) -> Unit,
) {
    // working is passed through so the confirm button can be disabled while a request runs.
    ConfirmContent(what = what, working = state.working, onIntent = onIntent)
}

// ----- Licences --------------------------------------------------------------

@Composable
fun ColumnScope.LicencesContent() {
    // Sheet body listing the licences under a header.
    SheetHeader(stringResource(R.string.appsettings_licences))
    ListGroup(modifier = Modifier.padding(top = 16.dp)) {
        // The licence rows, separated by dividers.
        ComposableSingletonsManageScreensKt.lambda_610545916(this)
    }
}

// ----- Privacy ---------------------------------------------------------------

@Composable
fun ColumnScope.PrivacyContent(online: Boolean = true) {
    // Sheet body with the privacy text, which has an online and an offline variant.
    SheetHeader(stringResource(R.string.appsettings_privacy))
    // The online text is the default when no flag is given.
    val text = stringResource(if (online) R.string.appsettings_privacy_text else R.string.appsettings_privacy_text_offline)
    // The body text is drawn in the theme's primary text colour.
    Body(text, modifier = Modifier.padding(top = 8.dp), color = CytTheme.colors.textPrimary)
}

// ----- Confirm ---------------------------------------------------------------

@Composable
fun ColumnScope.ConfirmContent(
    what: AppConfirm,
    working: Boolean,
    onIntent: (AppSettingsIntent) -> Unit,
) {
    // Only RESET_KEY selects the reset texts and intent. Any other AppConfirm value is shown and
    // sent as delete everything.
    val reset = what == AppConfirm.RESET_KEY
    SheetHeader(stringResource(if (reset) R.string.appsettings_reset_key_title else R.string.appsettings_delete_all_title))
    Body(
        text = stringResource(if (reset) R.string.appsettings_reset_key_note else R.string.appsettings_delete_all_note),
        modifier = Modifier.padding(top = 8.dp),
    )
    // The confirm button sends ResetKey or DeleteEverything and is disabled while working. Cancel
    // stays enabled and sends CancelConfirm.
    ActionColumn(modifier = Modifier.padding(top = 20.dp)) {
        PrimaryButton(
            text = stringResource(if (reset) R.string.appsettings_reset_key_confirm else R.string.appsettings_delete_all_confirm),
            onClick = { onIntent(if (reset) AppSettingsIntent.ResetKey else AppSettingsIntent.DeleteEverything) },
            enabled = !working,
        )
        TertiaryButton(
            text = stringResource(R.string.action_cancel),
            onClick = { onIntent(AppSettingsIntent.CancelConfirm) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
fun ColumnScope.ForgetContent(
    tvName: String,
    onIntent: (TvSettingsIntent) -> Unit,
) {
    // The header names the TV, and the body reuses the explanation shown on the settings screen.
    SheetHeader(msg(R.string.tvsettings_forget_title, "tv" to tvName))
    Body(stringResource(R.string.tvsettings_forget_explain), Modifier.padding(top = 8.dp))
    ActionColumn(Modifier.padding(top = 20.dp)) {
        // Both callbacks are remembered on onIntent. Confirm sends Forget, and cancel sends
        // CancelForget, the same as dismissing the sheet.
        PrimaryButton(
            stringResource(R.string.tvsettings_forget_confirm),
            remember(onIntent) { { onIntent(TvSettingsIntent.Forget) } },
        )
        TertiaryButton(
            stringResource(R.string.action_cancel),
            remember(onIntent) { { onIntent(TvSettingsIntent.CancelForget) } },
        )
    }
}

@Composable
fun AppSettingsScreen(
    state: AppSettingsState,
    onIntent: (AppSettingsIntent) -> Unit,
    onBack: () -> Unit,
    onOpenRelease: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Which info sheet is open survives configuration changes
    val licences = rememberSaveable { mutableStateOf(false) }
    // Both flags start false, so no sheet is open when the screen first appears.
    val privacy = rememberSaveable { mutableStateOf(false) }
    var showLicences by licences
    var showPrivacy by privacy
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = { CytTopBar(onBack = onBack) },
    ) {
        // The body gets the MutableState objects rather than their values, so its rows can open
        // the sheets by setting them true.
        AppSettingsScreenContent(state, onIntent, onOpenRelease, licences, privacy)
    }
    // Each info sheet has its own flag. The body's rows open it; it closes through its dismiss
    // request.

    if (showLicences) {
        CytBottomSheet(
            onDismiss = { showLicences = false },
        ) {
            LicencesContent()
        }
    }
    if (showPrivacy) {
        CytBottomSheet(
            onDismiss = { showPrivacy = false },
        ) {
            appSettingsPrivacySection(state)
        }
    }
    // The confirm sheet follows state.confirm and not a local flag. Dismissing it sends
    // CancelConfirm, and the state holder decides when it closes.
    state.confirm?.let { confirm ->
        CytBottomSheet(
            onDismiss = { onIntent(AppSettingsIntent.CancelConfirm) },
        ) {
            appSettingsConfirm(confirm, state, onIntent)
        }
    }
}

// Body of the app settings screen: the title, the preference switches, the
// about and key sections, and the licence, privacy, report and reset rows.
// The licence and privacy rows open their sheets by setting the given state to true.
@Composable
internal fun ColumnScope.AppSettingsScreenContent(
    state: AppSettingsState,
    onIntent: (AppSettingsIntent) -> Unit,
    onOpenRelease: () -> Unit,
    licences: MutableState<Boolean>,
    privacy: MutableState<Boolean>
) {
    ScreenTitle(text = stringResource(R.string.appsettings_title), modifier = titleTop)
    ListGroup(modifier = Modifier.padding(top = 20.dp)) {
        // The switch reflects whether large text follows the system, and toggling it sends
        // SetLargeText with the new value.
        val largeText = state.prefs.largeTextFollowsSystem
        // Switch callbacks are remembered on onIntent, like the other handlers on this screen.
        val onLargeText = remember(onIntent) { { on: Boolean -> onIntent(AppSettingsIntent.SetLargeText(on)) } }
        SwitchRow(title = stringResource(R.string.appsettings_large_text), checked = largeText, onCheckedChange = onLargeText, subtitle = stringResource(R.string.appsettings_large_text_note))
        ListDivider()
        val haptics = state.prefs.haptics
        val onHaptics = remember(onIntent) { { on: Boolean -> onIntent(AppSettingsIntent.SetHaptics(on)) } }
        SwitchRow(title = stringResource(R.string.appsettings_haptics), checked = haptics, onCheckedChange = onHaptics, subtitle = stringResource(R.string.appsettings_haptics_note))
    }
    SectionLabel(stringResource(R.string.appsettings_about))
    ListGroup {
        ListRow(title = msg(R.string.appsettings_version, "version" to state.version))
        ListDivider()
        ListRow(title = stringResource(R.string.appsettings_launcher_pin_label))
        // One monospace line built from the launcher package, version and digest placeholders.
        MonospaceBlock(listOf(msg(R.string.appsettings_launcher_pin_line, "package" to state.launcherPkg, "version" to state.launcherVersion, "digest" to state.launcherDigest)), modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp))
        ListDivider()
        val keyLabel = stringResource(R.string.appsettings_key_label)
        // "STRONGBOX" and "TEE" get their own labels. Any other value, an empty string included,
        // shows the wrapped-key label.
        val keySecurity = stringResource(when (state.keyBacking) { "STRONGBOX" -> R.string.appsettings_key_strongbox; "TEE" -> R.string.appsettings_key_tee; else -> R.string.appsettings_key_wrapped })
        ListRow(title = keyLabel, value = keySecurity)
        // The fingerprint block is drawn only when there is a fingerprint string.
        if (state.keyFingerprint.isNotEmpty()) {
            MonospaceBlock(listOf(state.keyFingerprint), modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp))
        }
        // The whole update row, divider included, exists only while update checks are enabled.
        if (state.updateCheck) {
            ListDivider()
            val update = state.update
            val checkTitle = stringResource(R.string.appsettings_check_updates)
            // Idle shows no trailing text. Available shows the offered version through the
            // "version" placeholder.
            val checkTrailing = when (update) {
                UpdateCheck.Idle -> null
                UpdateCheck.Checking -> stringResource(R.string.appsettings_checking)
                is UpdateCheck.Available -> msg(R.string.appsettings_update_available, "version" to update.version)
                UpdateCheck.Latest -> stringResource(R.string.appsettings_up_to_date)
                UpdateCheck.Failed -> stringResource(R.string.appsettings_update_error)
            }
            // A small spinner leads the row only while a check is in progress.
            val checkLeading: (@Composable () -> Unit)? = if (update == UpdateCheck.Checking) {
                { CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) }
            } else null
            // Keyed on update, so the click always sees the current result. Available opens the
            // release, and every other state, Failed and Latest included, starts a new check.
            val checkClick = remember(update, onOpenRelease, onIntent) {
                {
                    if (update is UpdateCheck.Available) onOpenRelease() else onIntent(AppSettingsIntent.CheckUpdates)
                }
            }
            ListRow(title = checkTitle, leading = checkLeading, value = checkTrailing, onClick = checkClick)
        }
    }
    ListGroup(modifier = Modifier.padding(top = 12.dp)) {
        val licTitle = stringResource(R.string.appsettings_licences)
        // Each row only sets its flag. The sheet itself is composed by AppSettingsScreen, which
        // owns the flag.
        val onLic = remember(licences) { { licences.value = true } }
        ListRow(title = licTitle, onClick = onLic)
        ListDivider()
        val prTitle = stringResource(R.string.appsettings_privacy)
        val onPr = remember(privacy) { { privacy.value = true } }
        ListRow(title = prTitle, onClick = onPr)
        ListDivider()
        val reportTitle = stringResource(R.string.appsettings_report)
        val reportTrailing = stringResource(R.string.appsettings_report_note)
        // The report row sends ReportProblem, and its note is shown as the row value.
        val onReport = remember(onIntent) { { onIntent(AppSettingsIntent.ReportProblem) } }
        ListRow(title = reportTitle, value = reportTrailing, onClick = onReport)
    }
    ListGroup(modifier = Modifier.padding(top = 12.dp, bottom = 24.dp)) {
        val resetTitle = stringResource(R.string.appsettings_reset_key)
        val resetNote = stringResource(R.string.appsettings_reset_key_note)
        // The reset and delete rows only send Ask. The real ResetKey or DeleteEverything intent is
        // sent from ConfirmContent once the user confirms.
        val onResetKey = remember(onIntent) { { onIntent(AppSettingsIntent.Ask(AppConfirm.RESET_KEY)) } }
        ListRow(title = resetTitle, value = resetNote, onClick = onResetKey)
        ListDivider()
        val delTitle = stringResource(R.string.appsettings_delete_all)
        val delNote = stringResource(R.string.appsettings_delete_all_note)
        val onDelAll = remember(onIntent) { { onIntent(AppSettingsIntent.Ask(AppConfirm.DELETE_EVERYTHING)) } }
        ListRow(title = delTitle, value = delNote, onClick = onDelAll)
    }
}
