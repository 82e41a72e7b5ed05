package tv.garverio.ui.design.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.CytMotion
import tv.garverio.ui.design.theme.CytTheme
import tv.garverio.ui.design.theme.ambientGlow
import tv.garverio.ui.design.theme.glass

/**
 * Welcome-slide illustration: a stock home screen crossfades into the cleaned home screen over
 * 3 s (emphasized-decelerate). [play] = false, or system reduced motion, starts at the clean end
 * state. [contentDescription] passes through to the frame.
 */
@Composable
public fun WelcomeIllustration(
  modifier: Modifier = Modifier,
  play: Boolean = true,
  contentDescription: String? = null,
) {
  val reduced = CytTheme.reducedMotion
  // Starting at 1f when play is false or motion is reduced makes the later animateTo(1f) finish at
  // once, so the clean end state shows from the first frame. remember has no keys, so changing
  // play or reduced motion later does not restart the scene.
  val p = remember { Animatable(if (play && !reduced) 0f else 1f) }
  LaunchedEffect(Unit) {
    p.animateTo(1f, tween(3_000, easing = CytMotion.emphasizedDecelerate))
  }
  TvFrame(modifier = modifier, contentDescription = contentDescription) {
    // The scene is laid out in reference units: u = frame width / 300.
    BoxWithConstraints(Modifier.fillMaxSize()) {
      // All sizes below are multiples of u; a 600 dp wide frame gives u = 2 dp, so an offset of 18
      // * u is 36 dp.
      val u = maxWidth / 300f
      // StockHome leaves composition once p reaches 1, so only CleanHome is drawn after the
      // crossfade. Reading p.value here recomposes this block on each animation frame until then.
      if (p.value < 1f) StockHome(u, Modifier.fade { 1f - p.value })
      CleanHome(u, Modifier.fade { p.value })
    }
  }
}

/**
 * Fades the content through the graphics layer. [alpha] is read lazily at draw.
 */
private fun Modifier.fade(alpha: () -> Float): Modifier =
  graphicsLayer {
    // The lambda is called inside the layer block, so the alpha is read at draw time rather than
    // captured when the modifier is built.
    this.alpha = alpha()
    // ModulateAlpha applies alpha to each draw call without an offscreen buffer, so overlapping
    // children inside a faded layer show through each other.
    compositingStrategy = androidx.compose.ui.graphics.CompositingStrategy.ModulateAlpha
  }

/** Outfit text style sized in reference units, with a line height of 1.15× the size. */
private fun tvType(
  size: Float,
  weight: androidx.compose.ui.text.font.FontWeight = androidx.compose.ui.text.font.FontWeight.Normal,
  tracking: Float = 0f,
) = androidx.compose.ui.text.TextStyle(
  fontFamily = tv.garverio.ui.design.theme.Outfit,
  fontSize = size.sp,
  fontWeight = weight,
  letterSpacing = tracking.sp,
  lineHeight = (size * 1.15f).sp,
)

/**
 * The clean end of the scene: greeting, clock, three time pills, one YouTube title and the
 * bottom dock. Reference units.
 */
@Composable
private fun CleanHome(u: Dp, modifier: Modifier) {
  Box(modifier.fillMaxSize().ambientGlow(Color(0xFFE8343D), coreAlpha = 0.30f, midAlpha = 0.09f), contentAlignment = Alignment.TopStart) {
    // Greeting line in the muted tone.
    Text(
      text = stringResource(tv.garverio.ui.design.R.string.cyt_ai_greeting),
      modifier = Modifier.offset(x = 18 * u, y = 14 * u),
      color = Color.White.copy(alpha = 0.55f),
      style = tvType(5f * u.value, tracking = 1.2f * u.value),
    )
    // The clock text is fixed and does not show the current time.
    Text(
      "2:17",
      Modifier.offset(x = 16 * u, y = 20 * u),
      Color(0xFFF5F5F7),
      style = tvType(22f * u.value, androidx.compose.ui.text.font.FontWeight.ExtraLight),
    )
    // Three 30-unit pills with two 5-unit gaps make a 100-unit row, pinned 14 units from the right
    // edge.
    Row(
      Modifier.align(Alignment.TopEnd).padding(top = 22 * u, end = 14 * u),
      horizontalArrangement = Arrangement.spacedBy(5 * u),
      verticalAlignment = Alignment.Top,
    ) {
      repeat(3) { MiniPill(u) }
    }
    Text(
      "YouTube",
      Modifier.offset(x = 18 * u, y = 86 * u),
      Color(0xFFF5F5F7),
      style = tvType(20f * u.value, androidx.compose.ui.text.font.FontWeight.Light),
    )
    // With its 52-unit height and 12-unit bottom padding, the dock takes the bottom 64 units of
    // the scene.
    Dock(u, Modifier.align(Alignment.BottomCenter))
  }
}

/** A small white-tinted pill with a thin border. */
@Composable
private fun MiniPill(u: Dp) {
  Box(
    Modifier.size(30 * u, 12 * u)
      .background(
        Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.2f), Color.White.copy(alpha = 0.08f))),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(6 * u),
      )
      .border(0.5.dp, Color.White.copy(alpha = 0.30f), androidx.compose.foundation.shape.RoundedCornerShape(6 * u)),
  )
}

/** The bottom dock: a dark rounded bar holding four app tiles. */
@Composable
private fun Dock(u: Dp, modifier: Modifier) {
  // One shape serves the background and the border so the outline follows the same corners.
  val corner = RoundedCornerShape(12 * u)
  // The outer padding comes before the background so the bar sits 12 units in from the sides and
  // bottom; the inner padding(6 * u) comes after it, so the tiles are inset inside the dark bar.
  Row(
    modifier
      .padding(start = 12 * u, end = 12 * u, bottom = 12 * u)
      .fillMaxWidth()
      .height(52 * u)
      .background(Color(0xFF111113), corner)
      .border(0.5.dp, Color.White.copy(alpha = 0.18f), corner)
      .padding(6 * u),
    horizontalArrangement = Arrangement.spacedBy(7 * u),
    verticalAlignment = Alignment.Top,
  ) {
    // weight(1f) splits the width evenly: at 300 units the bar is 276 wide, the inner row 264, and
    // after three 7-unit gaps each of the four tiles is 60.75 units wide and 40 tall.
    val tile = Modifier.weight(1f).fillMaxSize()
    // The first tile is the focused one and carries the white border.
    Box(
      tile
        .border(1.dp, Color.White.copy(alpha = 0.85f), RoundedCornerShape(8 * u))
        .background(
          Brush.radialGradient(listOf(Color(0xFFE8343D), Color(0xFF8E1218))),
          shape = RoundedCornerShape(8 * u),
        ),
      contentAlignment = Alignment.Center,
    ) { Text("YouTube", color = Color.White, style = tvType(9f * u.value, androidx.compose.ui.text.font.FontWeight.Medium)) }
    Box(
      tile.background(
        Brush.linearGradient(listOf(Color(0xFF0F2A4A), Color(0xFF1A98FF))),
        shape = RoundedCornerShape(8 * u),
      ),
      contentAlignment = Alignment.Center,
    ) { Text("prime video", color = Color.White, style = tvType(7f * u.value, androidx.compose.ui.text.font.FontWeight.Medium)) }
    Box(
      tile.background(
        Brush.linearGradient(listOf(Color(0xFF3B3B40), Color(0xFF76767D))),
        shape = RoundedCornerShape(8 * u),
      ),
    )
    Box(
      tile.background(
        Brush.linearGradient(listOf(Color(0xFF0B5E57), Color(0xFF1FA597))),
        shape = RoundedCornerShape(8 * u),
      ),
    )
  }
}

/** The pre-clean stock home: a wallpaper banner above two rows of colored app tiles. */
@Composable
private fun StockHome(u: Dp, modifier: Modifier) {
  // The background is set before the padding so the dark fill covers the whole frame.
  Column(
    modifier
      .fillMaxSize()
      .background(Color(0xFF101014))
      .padding(10 * u),
    verticalArrangement = Arrangement.spacedBy(6 * u),
    horizontalAlignment = Alignment.Start,
  ) {
    Box(
      Modifier.fillMaxWidth().height(58 * u).clip(RoundedCornerShape(6 * u)).background(
        Brush.linearGradient(listOf(Color(0xFFE0562B), Color(0xFFB0247A))), // warm wallpaper
      ),
    )
    val rows = listOf(
      listOf(
        Color(0xFF2E6BD8), Color(0xFFD8A12E), Color(0xFF2EB87A),
        Color(0xFFD8452E), Color(0xFF8A2ED8),
      ),
      listOf(
        Color(0xFFD82E8A), Color(0xFF2EC7D8), Color(0xFFD8D02E),
        Color(0xFF5A5A62), Color(0xFF2ED85E),
      ),
    )
    for (r in rows) {
      Row(Modifier.fillMaxWidth().height(36 * u), horizontalArrangement = Arrangement.spacedBy(5 * u), verticalAlignment = Alignment.Top) {
        for (color in r) {
          Box(
            Modifier.weight(1f).fillMaxSize().background(color.copy(alpha = 0.85f), RoundedCornerShape(4 * u)),
          )
        }
      }
    }
  }
}

/**
 * A TV-style menu panel: a header chip and [rows] content rows, with the [highlight] row drawn
 * in glass. [toggleOn] adds an on/off switch to the highlighted row.
 */
@Composable
public fun TvMenuArt(
  highlight: Int,
  modifier: Modifier = Modifier,
  rows: Int = 5,
  toggleOn: Boolean? = null,
  /** Number of tap dots drawn on the [highlight] row; 0 draws none. */
  taps: Int = 0,
) {
  TvFrame(modifier, null, false) {
    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFF0B0B0D))) {
      val u = maxWidth / 300f
      // The fixed 150-unit width wins over fillMaxSize, which then only fills the height; the
      // panel sits 14 units from the right edge.
      Column(
        Modifier.align(Alignment.CenterEnd).padding(end = 14 * u).width(150 * u).fillMaxSize().padding(vertical = 14 * u),
        verticalArrangement = Arrangement.spacedBy(6 * u),
        horizontalAlignment = Alignment.Start,
      ) {
        // Panel header chip.
        Box(Modifier.width(60 * u).height(6 * u).background(Color.White.copy(alpha = 0.5f), RoundedCornerShape(3 * u)))
        // If highlight is outside 0 until rows, no row is highlighted and no toggle or tap dots
        // are drawn.
        for (i in 0 until rows) {
          val on = i == highlight
          Row(
            Modifier.fillMaxWidth().height(20 * u).then(if (on) Modifier.glass(RoundedCornerShape(6 * u), CytTheme.highlight) else Modifier)
              .padding(horizontal = 8 * u),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
          ) {
            // The end padding varies each bar's length by row: (i * 9) % 30 + 20 gives 20, 29, 38,
            // 47 and 26 units for rows 0 to 4, and never exceeds 47 units.
            Box(
              Modifier.weight(1f).height(4 * u).padding(end = ((i * 9) % 30 + 20) * u)
                .background(Color.White.copy(alpha = if (on) 0.85f else 0.3f), RoundedCornerShape(2 * u)),
            )
            // The switch appears only on the highlighted row and only when toggleOn is non-null;
            // the knob moves to the end when it is on.
            if (on && toggleOn != null) {
              Box(
                Modifier.size(18 * u, 10 * u).background(if (toggleOn) Color(0xFF8C9BFF) else Color(0xFF2A2A2E), CircleShape),
                contentAlignment = if (toggleOn) Alignment.CenterEnd else Alignment.CenterStart,
              ) { Box(Modifier.padding(2 * u).size(6 * u).background(if (toggleOn) Color.Black else Color(0xFF98989E), CircleShape)) }
            }
            // One small dot per tap on the highlighted row.
            if (on && taps > 0) {
              Row(horizontalArrangement = Arrangement.spacedBy(2 * u)) {
                repeat(taps) { Box(Modifier.size(3 * u).background(Color(0xFF8C9BFF), CircleShape)) }
              }
            }
          }
        }
      }
    }
  }
}

/**
 * Shared success marker: the check glyph on a circular glass plate. The plate is decorative
 * (`clearAndSetSemantics {}`); a sibling label carries the announcement.
 */
@Composable
public fun GlassCheckMark(
  modifier: Modifier = Modifier,
  size: Dp = 56.dp,
) {
  val c = CytTheme.colors
  Box(
    modifier = modifier
      .size(size)
      .glass(CircleShape, CytTheme.highlight)
      .clearAndSetSemantics {}, // decorative: a sibling label announces
    contentAlignment = Alignment.Center,
  ) {
    // The glyph is half the plate size: 28 dp at the default 56 dp.
    Icon(CytIcons.Check, contentDescription = null, modifier = Modifier.size(size / 2), tint = c.textPrimary)
  }
}

/**
 * The TV glyph inside an ambient glow. With [breathing], the glow alpha breathes between 0.6 and
 * 1.0; under system reduced motion it holds at 1.0.
 */
@Composable
public fun RestartGlyph(
  breathing: Boolean,
  modifier: Modifier = Modifier,
) {
  val c = CytTheme.colors
  val reduced = CytTheme.reducedMotion
  // The transition lives inside the branch, so turning breathing off discards it and turning it
  // back on restarts from 0.6.
  val alpha = if (breathing && !reduced) {
    val t = rememberInfiniteTransition(label = "breath")
    // Each direction takes 2 s, so one full breath lasts 4 s.
    val breath by t.animateFloat(
      initialValue = 0.6f,
      targetValue = 1f,
      animationSpec = infiniteRepeatable(tween(2000, easing = LinearEasing), RepeatMode.Reverse),
      label = "breathAlpha",
    )
    // The breath value is read here during composition, so RestartGlyph recomposes on each frame
    // while breathing.
    breath
  } else {
    1f
  }
  Box(
    modifier = modifier
      .size(96.dp)
      .ambientGlow(c.glowTv, coreAlpha = 0.5f, midAlpha = 0.18f) { alpha }
      .clearAndSetSemantics {}, // decorative: screens carry their own label
    contentAlignment = Alignment.Center,
  ) {
    Icon(CytIcons.Tv, contentDescription = null, modifier = Modifier.size(40.dp), tint = c.textPrimary)
  }
}
