/*
 * Defines two fixed semantic palettes of the `CytColors` type, one dark and one light, and a
 * bridge that turns either palette into a Material 3 `ColorScheme`. Both palettes are built by
 * position, so each argument's meaning depends on the order of the `CytColors` constructor
 * parameters. When adding or reordering a field, both lists must be changed in the same way. The
 * `toM3` extension reads named palette fields, so the Material roles follow whichever palette is
 * passed in.
 */
package tv.garverio.ui.design.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

// ─────────────────────────────────────────────────────────────────────
//  Instances sémantiques : Dark
// ─────────────────────────────────────────────────────────────────────

val DarkCytColors: CytColors = CytColors(
    Color(0xFF080A0D),
    Color(0xFF101318),
    Color(0xFF171B21),
    Color(0xFF262B33),
    Color(0x26FFFFFF),
    Color(0x24FFFFFF),
    Color(0x5CFFFFFF),
    Color(0xFFF2F3F5),
    Color(0xFF9AA3AF),
    Color(0xFF9AA3AF),
    Color(0xFF72E7BF),
    Color(0xFF080A0D),
    Color(0xFF5BD6AD),
    Color(0xFFAECBFF),
    Color(0xFF406357),
    Color(0xFFB9C2CC),
    Color(0xFF30D158),
    Color(0xFF0D2A16),
    Color(0xFF5CE07E),
    Color(0xFFFFB340),
    Color(0xFF33240A),
    Color(0xFFFFC46B),
    Color(0xFFFF6961),
    Color(0xFFFF453A),
    Color(0xFF080A0D),
    Color(0xFF3A1512),
    Color(0xFFFF8A80),
    Color(0xA3000000),
    Color.White.copy(alpha = 0.09f),
    Color.White.copy(alpha = 0.04f),
    Color.White.copy(alpha = 0.08f),
    Color.White.copy(alpha = 0.16f),
    Color.White.copy(alpha = 0.06f),
    Color.White.copy(alpha = 0.14f),
    Color.White.copy(alpha = 0.8f),
    Color.White,
    0.12f,
    0.05f,
    true,
)

// ─────────────────────────────────────────────────────────────────────
//  Instances sémantiques : Light
// ─────────────────────────────────────────────────────────────────────

val LightCytColors: CytColors = CytColors(
    Color(0xFFF2F2F4),
    Color(0xFFFFFFFF),
    Color(0xFFF7F7F9),
    Color(0xFFE6E6EA),
    Color(0x1A000000),
    Color(0x14000000),
    Color(0x52000000),
    Color(0xFF0B0B0C),
    Color(0xFF4A4A50),
    Color(0xFF5A5A61),
    Color(0xFF0B0B0C),
    Color(0xFFFFFFFF),
    Color(0xFF2A2A2E),
    Color(0xFF3D4FD6),
    Color(0xFF406357),
    Color(0xFFB9C2CC),
    Color(0xFF157030),
    Color(0xFFE3F4E8),
    Color(0xFF0F5A26),
    Color(0xFF8F5300),
    Color(0xFFFFF1DB),
    Color(0xFF7A4600),
    Color(0xFFC01B2C),
    Color(0xFFC01B2C),
    Color(0xFFFFFFFF),
    Color(0xFFFDE7E9),
    Color(0xFFA3121F),
    Color(0x66000000),
    Color.White.copy(alpha = 0.72f),
    Color.White.copy(alpha = 0.56f),
    Color.White.copy(alpha = 0.5f),
    Color.White.copy(alpha = 0.95f),
    Color.White.copy(alpha = 0.8f),
    Color.White.copy(alpha = 0.6f),
    Color.Black.copy(alpha = 0.55f),
    Color.Black,
    0.14f,
    0.06f,
    false,
)

// ─────────────────────────────────────────────────────────────────────
//  Passerelle Material 3
// ─────────────────────────────────────────────────────────────────────

/**
 * Projette la palette sémantique sur un [ColorScheme] Material 3,
 * en partant du schéma sombre ou clair par défaut selon `isDark`.
 */
fun CytColors.toM3(): ColorScheme {
    // The base scheme is chosen by `isDark`, so any Material role that the copy below leaves unset
    // keeps that mode's library default. For example, `onError`, `onTertiary`,
    // `tertiaryContainer`, `inversePrimary` and `surfaceTint` are not overridden. They therefore
    // come from `darkColorScheme()` or `lightColorScheme()` rather than from the palette.
    val scheme = if (isDark) darkColorScheme() else lightColorScheme()
    // Several Material roles share one palette entry. `background`, `surface` and
    // `surfaceContainerLowest` all use `bg`, and `secondary` and `tertiary` both use `accent`.
    // `onSecondary` reuses `onPrimary`. The outline names are crossed: Material `outline` takes
    // `outlineStrong`, while `outlineVariant` takes the palette's `outline`.
    return scheme.copy(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = surface3,
        onPrimaryContainer = textPrimary,
        secondary = accent,
        onSecondary = onPrimary,
        secondaryContainer = surface3,
        onSecondaryContainer = textPrimary,
        tertiary = accent,
        background = bg,
        onBackground = textPrimary,
        surface = bg,
        onSurface = textPrimary,
        surfaceVariant = surface3,
        onSurfaceVariant = textSecondary,
        inverseSurface = surface3,
        inverseOnSurface = textPrimary,
        error = danger,
        errorContainer = dangerContainer,
        onErrorContainer = onDangerContainer,
        outline = outlineStrong,
        outlineVariant = outline,
        scrim = scrim,
        surfaceContainer = surface2,
        surfaceContainerHigh = surface3,
        surfaceContainerHighest = surface3,
        surfaceContainerLow = surface1,
        surfaceContainerLowest = bg,
    )
}
