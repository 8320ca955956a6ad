package online.belrilor.clever.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import online.belrilor.clever.R

// Palette. Translucency is baked into the colors themselves (no .alpha()).
val Mint      = Color(0xFF7AE3A0)   // primary
/**
 * Colors with a leading 0xFF are fully opaque.
 */
val Mint2     = Color(0xFFD8F5BE)   // lighter mint
val Leaf      = Color(0xFF3BCF7A)
/**
 * Alpha 0x24 is 36/255, about 14% opacity over the Mint RGB, so this tint shows whatever lies
 * beneath it.
 */
val MintDim   = Color(0x247AE3A0)   // translucent mint
val Gold      = Color(0xFFE2C36A)   // secondary
val Bg        = Color(0xFF070A09)   // background
val Bg2       = Color(0xFF0C100E)   // surface
val Card      = Color(0xFF101614)
/**
 * Alpha 0x1A is 26/255, about 10% white, so outlines lighten whatever surface they cross instead
 * of using a fixed gray.
 */
val Line      = Color(0x1AFFFFFF)   // outline
val Muted     = Color(0xFF8A978E)   // secondary text
val White     = Color(0xFFF4F7F5)   // primary text
val OnMint    = Color(0xFF062110)   // text on mint
val Danger    = Color(0xFFFF8B8B)   // error

// Bundled Inter font family (res/font). Apply to all text via the Typography below.
val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)

/**
 * Roles left unset keep the Material dark defaults. Containers step from Bg (lowest) through Bg2
 * up to 0xFF181F1C (highest), so raised surfaces only get lighter.
 */
private val Colors = darkColorScheme(
    // Brand primary (mint) with a warm gold secondary.
    primary                 = Mint,
    onPrimary               = OnMint,
    secondary               = Gold,
    background              = Bg,
    onBackground            = White,
    surface                 = Bg2,
    onSurface               = White,
    onSurfaceVariant        = Muted,
    error                   = Danger,
    outline                 = Line,
    surfaceContainer        = Bg2,
    surfaceContainerHigh    = Color(0xFF141A17),
    surfaceContainerHighest = Color(0xFF181F1C),
    surfaceContainerLow     = Bg2,
    surfaceContainerLowest  = Bg,
)

/** Inter everywhere, with a measured tracking curve.
 *  letterSpacing is set in sp, and lineHeight is paired to every size so that
 *  lines pack tightly instead of using Compose's default line gap. */
private val Type = Typography(
    headlineLarge  = cleverType(26, FontWeight.SemiBold, lineHeight = 30, spacing = -0.6f, color = White),
    headlineMedium = cleverType(22, FontWeight.SemiBold, lineHeight = 26, spacing = -0.5f, color = White),
    headlineSmall  = cleverType(17, FontWeight.SemiBold, lineHeight = 21, spacing = -0.3f, color = White),
    titleLarge     = cleverType(16, FontWeight.SemiBold, lineHeight = 20, spacing = -0.3f, color = White),
    titleMedium    = cleverType(14, FontWeight.Medium, lineHeight = 18, spacing = -0.15f, color = White),
    titleSmall     = cleverType(11, FontWeight.SemiBold, lineHeight = 14, spacing = 0.4f, color = Muted),
    bodyLarge      = cleverType(14, FontWeight.Normal, lineHeight = 20, spacing = -0.15f, color = White),
    bodyMedium     = cleverType(13, FontWeight.Normal, lineHeight = 18, spacing = -0.10f, color = Muted),
    bodySmall      = cleverType(12, FontWeight.Normal, lineHeight = 16, spacing = 0.0f, color = Muted),
    labelLarge     = cleverType(13, FontWeight.SemiBold, lineHeight = 16, spacing = -0.1f, color = White),
    labelMedium    = cleverType(11, FontWeight.Medium, lineHeight = 14, spacing = 0.1f, color = White),
    labelSmall     = cleverType(10, FontWeight.Medium, lineHeight = 12, spacing = 0.4f, color = Muted),
)

/** A Typography style with the app's tracking applied (spacing in sp). */
private fun cleverType(
    size: Int,
    weight: FontWeight,
    lineHeight: Int = size + 6,
    spacing: Float = -0.2f,
    color: Color = Color.Unspecified,
): TextStyle = TextStyle(
    fontFamily = Inter,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    letterSpacing = spacing.sp,
    color = color,
)

/**
 * Colors is the only scheme, so the theme stays dark whatever the system setting.
 */
@Composable
fun CleverTheme(content: @Composable () -> Unit) {
    // Every Typography style sets its own color, so Text drawn without an explicit color uses
    // White or Muted from the style rather than the content color a Surface or Button provides.
    MaterialTheme(colorScheme = Colors, typography = Type, content = content)
}
