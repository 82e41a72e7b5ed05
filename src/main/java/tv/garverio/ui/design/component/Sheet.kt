package tv.garverio.ui.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import tv.garverio.ui.design.theme.CytTheme

/**
 * CYT BottomSheet components.
 * These live on a clean surface-2 substrate with a thin rim line along the top edge.
 */

private val SHEET_TOP_GAP = 48.dp

/** Drag handle: 32×4dp pill-shaped glyph at the top of a sheet. */
@Composable
fun SheetDragHandle(modifier: Modifier = Modifier) {
    // Padding is applied outside the size, so the handle takes 22dp of height in total, with the
    // 4dp pill inside.
    Box(
        modifier = modifier
            .padding(top = 12.dp, bottom = 6.dp)
            .size(width = 32.dp, height = 4.dp)
            .background(CytTheme.colors.outlineStrong, CytTheme.shapes.pill),
    )
}

/**
 * CytBottomSheet: the clean-surface sheet shell. Sheet-shaped surface-2 container with
 * a top rim line, no tonal elevation, kept below the status bar, content in a padded column.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CytBottomSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = CytTheme.colors
    // The modifier order matters. The status-bar inset and the 48dp gap are applied before
    // sheetTopRim, so the rim is drawn at the sheet's own top edge, not at the screen top. The
    // default state skips the partially expanded stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(top = SHEET_TOP_GAP)
            .sheetTopRim(c.rim),
        sheetState = sheetState,
        shape = CytTheme.shapes.sheet,
        containerColor = c.surface2,
        contentColor = c.textPrimary,
        tonalElevation = 0.dp,
        scrimColor = c.scrim,
        dragHandle = { SheetDragHandle() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp),
            content = content,
        )
    }
}

/** A sheet substrate for sheets rendered inline. */
@Composable
fun SheetSurface(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = CytTheme.colors
    // The shape is clipped before the background is drawn, so the surface-2 fill follows the
    // sheet's rounded shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(CytTheme.shapes.sheet)
            .background(c.surface2)
            .sheetTopRim(c.rim),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SheetDragHandle()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp),
            content = content,
        )
    }
}

/**
 * SheetHeader: a title + optional tnum trailing unit string (e.g. "3,277 photos ·
 * 27.5 GB") bottom-aligned in one flowing row, plus an optional secondary line below.
 */
@Composable
fun SheetHeader(
    title: String,
    modifier: Modifier = Modifier,
    trailing: AnnotatedString? = null,
    subtitle: String? = null,
) {
    val c = CytTheme.colors
    Column(modifier = modifier.fillMaxWidth().padding(top = 12.dp)) {
        // SpaceBetween keeps the title at the start and the trailing text at the end. When both
        // don't fit on one line, the trailing text wraps below with a 4dp gap. Bottom alignment
        // lines the two texts up on their lower edge.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.Bottom,
        ) {
            // The 12dp end padding keeps the title from touching the trailing text on a shared
            // line. The heading semantics mark this text as a heading for accessibility services.
            Text(
                text = title,
                style = CytTheme.type.titleLarge,
                color = c.textPrimary,
                modifier = Modifier
                    .padding(end = 12.dp)
                    .semantics { heading() },
            )
            if (trailing != null) {
                // The "tnum" setting gives digits equal widths, so counts keep their width as
                // values change.
                Text(
                    text = trailing,
                    style = CytTheme.type.bodyMedium.copy(fontFeatureSettings = "tnum"),
                    color = c.textSecondary,
                )
            }
        }
        if (subtitle != null) {
            Text(
                text = subtitle,
                style = CytTheme.type.bodyMedium,
                color = c.textSecondary,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/** Draws a 1px rim line along the top edge, inset 28dp from both sides, over the content. */
private fun Modifier.sheetTopRim(color: Color): Modifier =
    this.drawWithContent {
        // Content is drawn first, so the rim paints over the top of whatever the sheet shows.
        drawContent()
        // The line is centred on y = 0.5 with a 1px stroke, so it covers exactly the top pixel row
        // instead of being split across two rows. At density 3 the inset is 84px, so on a
        // 1080px-wide sheet the line runs from x = 84 to x = 996.
        val inset = 28.dp.toPx()
        drawLine(
            color = color,
            start = Offset(inset, 0.5f),
            end = Offset(size.width - 28.dp.toPx(), 0.5f),
            strokeWidth = 1f,
        )
    }

/**
 * ConfirmSheet/ConfirmQuestion: the shared, paraphrase-parameterised "are you
 * sure?" surface.
 *
 * [ConfirmQuestion] is the bare body (a [SheetHeader] title line + a `textSecondary`
 * body line + a [ActionColumn] of one [PrimaryButton] confirm above one
 * [TertiaryButton] cancel) with no [ModalBottomSheet] of its own — for surfaces
 * hosted inside an already-open sheet, where nesting a second sheet is a Compose
 * misuse.
 *
 * Every string is caller-provided, never a shared constant, so wording can differ
 * per action while the layout stays the same.
 */
@Composable
fun ColumnScope.ConfirmQuestion(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    cancelLabel: String,
    onCancel: () -> Unit,
) {
    SheetHeader(title = title)
    Text(
        text = body,
        style = CytTheme.type.bodyMedium,
        color = CytTheme.colors.textSecondary,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
    )
    // Confirm is always placed above cancel.
    ActionColumn(modifier = Modifier.padding(top = 20.dp)) {
        // The confirm step uses the clean accent.
        PrimaryButton(confirmLabel, onConfirm)
        // Cancel stays neutral: the user keeps their files.
        TertiaryButton(cancelLabel, onCancel, quiet = true)
    }
}

/**
 * Convenience wrapper: a full [CytBottomSheet] around one [ConfirmQuestion] — for a
 * surface with no sheet of its own. See [ConfirmQuestion] for when to use which.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConfirmSheet(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    cancelLabel: String,
    onCancel: () -> Unit,
) {
    // Swiping the sheet away or tapping the scrim calls onCancel, so dismissing counts as
    // cancelling.
    CytBottomSheet(onDismiss = onCancel) {
        ConfirmQuestion(title, body, confirmLabel, onConfirm, cancelLabel, onCancel)
    }
}
