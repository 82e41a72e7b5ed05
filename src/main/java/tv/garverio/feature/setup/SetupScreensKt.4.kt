/*
 * Builds the done screen of setup as one column of sections, using a DoneSummary, SetupExtras and
 * the Done state, and sends every tap back as a SetupIntent through actions.intent. Titles and
 * lead text come from flags: the receipt wording when some packages stay unconfirmed, and the
 * nothing wording when extras.doneNothing is set. The finishing value changes the second check
 * line between finished and pending. A stop card of the after-restart case scrolls itself into
 * view once it has been laid out.
 */
package tv.garverio.feature.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.Locale
import tv.garverio.core.flows.DoneSummary
import tv.garverio.core.flows.Finishing
import tv.garverio.core.flows.NothingWhy
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.core.flows.StopAction
import tv.garverio.core.flows.StopCase
import tv.garverio.ui.design.PackageCopy
import tv.garverio.ui.design.component.CheckLine
import tv.garverio.ui.design.component.CheckState
import tv.garverio.ui.design.component.GlassCheckMark
import tv.garverio.ui.design.component.GroupTone
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.ListDivider
import tv.garverio.ui.design.component.ListGroup
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.Overline
import tv.garverio.ui.design.component.Gap
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.TitleSize

// This file shows part of the setup screens: the body of the done screen, which lays out
// the hero mark, the title and lead, the restore summary, the receipt lists, the restore
// options and the stop card. Members used here but declared in other parts:
//   fun dateTime(ms: Long, locale: Locale): String
//   private fun doneScreenReceiptName(receiptContext: Context, summary: DoneSummary, pkg: String): String
//   private fun RestartCard(state: SetupState.Done, extras: SetupExtras, actions: SetupActions)
@Composable
private fun ColumnScope.DoneScreen(extras: SetupExtras, summary: DoneSummary, state: SetupState.Done, actions: SetupActions, locale: Locale, finishing: Finishing) {
    // stringResource is composable, so it cannot be called inside the semantics lambda; reading it
    // here gives the text-less check mark a spoken label.
    val doneCd = stringResource(R.string.done_hero_cd)
    Box(
        modifier = Modifier.padding(start = 6.dp, top = 16.dp).semantics { contentDescription = doneCd },
    ) {
        GlassCheckMark()
    }
    val nothing = extras.doneNothing
    // Unconfirmed packages outrank doneNothing for the title: with one unconfirmed package and
    // nothing also set, when takes its first true branch and the receipt title wins.
    val receiptOnly = summary.notConfirmedPackages.isNotEmpty()
    ScreenTitle(
        text = stringResource(when {
            receiptOnly -> R.string.done_receipt_title
            nothing -> R.string.done_title_nothing
            else -> R.string.done_title
        }),
        modifier = Modifier.padding(top = 22.dp),
        size = TitleSize.DISPLAY,
    )
    // doneNothingWhy is only read when nothing is set; KEPT_ON is checked before STOPPED, and
    // unknownModel matters only when neither reason applies. Otherwise the switched-off count
    // fills the body, and done_body_no_home is used when summary.homeScreenOn is false.
    val lead = if (nothing)
        stringResource(when {
            extras.doneNothingWhy == NothingWhy.KEPT_ON -> R.string.done_body_nothing_kept
            extras.doneNothingWhy == NothingWhy.STOPPED -> R.string.done_body_nothing_stopped
            extras.unknownModel -> R.string.done_body_nothing_unknown
            else -> R.string.done_body_nothing
        })
    else if (summary.homeScreenOn) msg(R.string.done_body, "count" to summary.switchedOff)
    else msg(R.string.done_body_no_home, "count" to summary.switchedOff)
    Lead(
        text = lead,
        modifier = Modifier.padding(top = 8.dp),
    )
    Column(
        modifier = Modifier.padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The restore point time in milliseconds goes through dateTime with the locale passed in
        // to this screen.
        CheckLine(msg(R.string.done_restore_saved, "date" to dateTime(summary.restorePointAtMs, locale)))
        // Text and mark follow finishing separately: DONE shows the finished text and every other
        // value shows the debug note, while only SWITCHING shows the pending mark, so any other
        // non-DONE value pairs the debug note with a done mark.
        CheckLine(
            text = stringResource(if (finishing == Finishing.DONE) R.string.done_finished else R.string.done_debug_note),
            checkState = if (finishing == Finishing.SWITCHING) CheckState.PENDING else CheckState.DONE,
        )
    }
    // One line for each kept TV input name; an empty list adds nothing.
    extras.doneKept.forEach { name ->
        Body(msg(R.string.kept_tv_input, "name" to name), modifier = Modifier.padding(start = 4.dp, top = 12.dp))
    }
    Body(stringResource(R.string.done_receipt_body), modifier = Modifier.padding(top = 16.dp))
    // LocalContext.current can only be read in composable scope, so it is taken once here and
    // reused by both receipt lists for names and PackageCopy text.
    val receiptContext = LocalContext.current
    if (summary.confirmedPackages.isNotEmpty()) {
        Overline(stringResource(R.string.done_receipt_confirmed), modifier = Modifier.padding(top = 16.dp))
        ListGroup(modifier = Modifier.padding(top = 8.dp), tone = GroupTone.RAISED) {
            summary.confirmedPackages.forEachIndexed { index, packageName ->
                val pkg = packageName.value
                // One PackageCopy supplies both purpose and effect, joined with a newline into a
                // single supporting text.
                val copy = PackageCopy.of(receiptContext, pkg)
                ListRow(
                    primary = doneScreenReceiptName(receiptContext, summary, pkg),
                    supplier = msg(R.string.done_receipt_purpose, "description" to copy.description) +
                        "\n" + msg(R.string.done_receipt_effect, "effect" to copy.effect),
                )
                // Dividers go only between rows: with three packages, indices 0 and 1 get one and
                // index 2, the lastIndex, does not.
                if (index < summary.confirmedPackages.lastIndex) ListDivider()
            }
        }
    } else {
        // When no package was confirmed, this single line stands in for the whole confirmed group.
        Body(stringResource(R.string.done_receipt_empty), modifier = Modifier.padding(top = 12.dp))
    }
    if (summary.notConfirmedPackages.isNotEmpty()) {
        Overline(stringResource(R.string.done_receipt_unconfirmed), modifier = Modifier.padding(top = 16.dp))
        // The unconfirmed group uses the default tone and shows only the description, without the
        // effect line.
        ListGroup(modifier = Modifier.padding(top = 8.dp)) {
            summary.notConfirmedPackages.forEachIndexed { index, packageName ->
                val pkg = packageName.value
                ListRow(
                    primary = doneScreenReceiptName(receiptContext, summary, pkg),
                    supplier = PackageCopy.of(receiptContext, pkg).description,
                )
                if (index < summary.notConfirmedPackages.lastIndex) ListDivider()
            }
        }
    }
    // Always shown, whatever the summary holds; tapping sends OpenRestore.
    ListGroup(modifier = Modifier.padding(top = 18.dp), tone = GroupTone.RAISED) {
        ListRow(
            primary = stringResource(R.string.done_restore_options),
            supplier = stringResource(R.string.done_restore_options_body),
            onClick = { actions.intent(SetupIntent.OpenRestore) },
        )
    }
    // RestartCard is left out when nothing was changed.
    if (!nothing) RestartCard(state, extras, actions)
    // Only a card of case NOT_BACK_AFTER_RESTART is drawn here; a null card or any other case
    // renders nothing.
    extras.card?.takeIf {
        it.case == StopCase.NOT_BACK_AFTER_RESTART
    }?.let { stopCard ->
        val bring = remember { BringIntoViewRequester() }
        // Keyed on the case, so a new case starts again at false. onGloballyPositioned sets it to
        // true after the first layout, which relaunches the effect below. Later layouts write the
        // same true value, so the scroll runs once for each key.
        var placed by remember(stopCard.case) { mutableStateOf(false) }
        // Scroll the stop card into view once it has been laid out.
        LaunchedEffect(placed) {
            if (placed) bring.bringIntoView()
        }
        // Each button sends a StopAction intent, PRIMARY or SECONDARY. The modifier order attaches
        // the requester and the layout callback to the card itself.
        tv.garverio.ui.design.component.StopCard(
            primary = stopCard.primary,
            secondary = stopCard.secondary,
            onPrimary = { actions.intent(SetupIntent.StopAction(StopAction.PRIMARY)) },
            onSecondary = { actions.intent(SetupIntent.StopAction(StopAction.SECONDARY)) },
            acts = primaryActs(stopCard.case),
            modifier = Modifier.padding(top = 10.dp)
                .bringIntoViewRequester(bring)
                .onGloballyPositioned { placed = true },
            title = stopCard.title,
            body = stopCard.body,
        )
    }
    ListGroup(modifier = Modifier.padding(top = 10.dp)) {
        // The add-card row and its divider appear only when addOns is set, so the note row never
        // gets a divider above it on its own.
        if (extras.addOns) {
            ListRow(
                primary = stringResource(R.string.done_add_card_title),
                supplier = stringResource(R.string.done_add_card_body),
                onClick = { actions.intent(SetupIntent.AddCard) },
            )
            ListDivider()
        }
        ListRow(
            primary = stringResource(R.string.done_note_title),
            onClick = { actions.intent(SetupIntent.SaveRestoreNote) },
        )
    }
    // Trailing space after the last group so it does not sit against the column's end.
    Gap(16.dp)
}
