/*
 * Shows a floating undo snackbar and a host that displays the message in
 * UndoSnackbarState.current. The host starts a dismissal timer tied to that message's id and
 * animates the pill in and out at the bottom of its box. A remembered copy of the last message
 * lets the pill keep drawing while the exit fade runs after current turns null.
 */
package tv.garverio.ui.design.component

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.garverio.ui.design.R
import tv.garverio.ui.design.theme.CytTheme

/**
 * Floating undo snackbar: a compact pill holding the message and an action chip.
 */
@Composable
fun UndoSnackbar(
  message: String,
  onAction: () -> Unit,
  modifier: Modifier = Modifier,
  actionLabel: String = stringResource(R.string.cyt_undo),
) {
  val colors = CytTheme.colors
  val shape = CytTheme.shapes.pill
  // Order matters here. The shadow is drawn under the fill and rim, and the clip comes after them.
  // The polite live region lets screen readers announce each new message.
  Row(
    modifier = modifier
      .fillMaxWidth()
      .heightIn(min = 52.dp)
      // Drop shadow beneath the raised surface.
      .shadow(elevation = 24.dp, shape = shape, clip = false,
        ambientColor = Color.Black.copy(alpha = 0.5f),
        spotColor = Color.Black.copy(alpha = 0.5f))
      .background(colors.surface3, shape)
      .border(1.dp, colors.rim, shape)
      .clip(shape)
      .semantics { liveRegion = LiveRegionMode.Polite }
      .padding(start = 20.dp, end = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weight 1f gives the message all the width the action chip leaves free, so long text wraps
    // instead of pushing the chip off the pill.
    Text(
      text = message,
      modifier = Modifier
        .weight(1f)
        .padding(vertical = 14.dp),
      color = colors.textPrimary,
      style = CytTheme.type.bodyMedium,
    )
    // The 48 dp minimum keeps the action's touch target at least that tall. Clipping before
    // clickable keeps the press ripple inside the pill shape.
    Box(
      modifier = Modifier
        .heightIn(min = 48.dp)
        .clip(shape)
        .clickable(role = Role.Button, onClick = onAction)
        .padding(horizontal = 14.dp),
      contentAlignment = Alignment.Center,
    ) {
      Text(
        text = actionLabel,
        color = colors.accent,
        style = CytTheme.type.labelMedium,
      )
    }
  }
}

@Composable
fun rememberUndoSnackbarState(): UndoSnackbarState = remember { UndoSnackbarState() }

@Composable
fun UndoSnackbarHost(
  state: UndoSnackbarState,
  modifier: Modifier = Modifier,
) {
  val msg = state.current
  val context = LocalContext.current
  val reduced = CytTheme.reducedMotion

  // Auto-dismiss after 5 s, or 10 s when touch exploration (e.g. TalkBack) is on.
  if (msg != null) {
    // Keying by id cancels the running timer and starts a fresh one when a new message arrives. If
    // msg becomes null first, the effect leaves composition and its delay is cancelled.
    LaunchedEffect(msg.id) {
      delay(if (context.touchExplorationOn()) 10_000L else 5_000L)
      state.dismiss(msg.id)
    }
  }

  // Snapshot for the exit animation: keep rendering the dismissed message until the exit
  // transition completes (AnimatedVisibility keeps the slot mounted during exit).
  var last by remember { mutableStateOf<UndoMessage?>(null) }
  // This is set during composition and never cleared, so after dismissal it still holds the old
  // message for the exit fade.
  if (msg != null) last = msg

  // 200 ms slide + fade on entry; reduced motion uses a 150 ms fade only. The entry slides
  // in from 16 dp below its final position.
  val slide = with(LocalDensity.current) { 16.dp.roundToPx() }
  Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
    // Visibility follows msg, while the content reads last. During the exit, msg is null but last
    // still holds the message.
    AnimatedVisibility(
      visible = msg != null,
      enter = if (reduced) {
        fadeIn(animationSpec = tween(150))
      } else {
        slideInVertically(animationSpec = tween(200), initialOffsetY = { slide }) +
          fadeIn(animationSpec = tween(200))
      },
      exit = fadeOut(animationSpec = tween(150)),
    ) {
      val shown = last
      if (shown != null) {
        // The message's callback runs before the dismissal by id. A null actionLabel falls back to
        // the default undo string.
        UndoSnackbar(
          message = shown.message,
          onAction = {
            shown.onAction()
            state.dismiss(shown.id)
          },
          actionLabel = shown.actionLabel ?: stringResource(R.string.cyt_undo),
        )
      }
    }
  }
}

/**
 * This returns false when the service lookup gives no AccessibilityManager, so the host then uses
 * the 5 s timeout.
 */
private fun Context.touchExplorationOn(): Boolean {
  val am = getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
  return am?.isTouchExplorationEnabled == true
}
